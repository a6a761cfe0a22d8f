/*
 * Serializable inbox listing: unread counts per folder and the mails that match the query.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class Inbox(
    val unread: Map<String, Int> = emptyMap(),
    val emails: List<Mail> = emptyList(),
)
