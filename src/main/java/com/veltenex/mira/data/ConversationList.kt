/*
 * Serializable wrapper that carries the conversations list under the "conversations" key.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationList(val conversations: List<Conversation>)
