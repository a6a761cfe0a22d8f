/*
 * Enumerates four pages; ordinals run 0 Chat, 1 Pool, 2 Mail, 3 Inbox.
 */
package com.veltenex.mira.ui

enum class Page { Chat, Pool, Mail, Inbox }
