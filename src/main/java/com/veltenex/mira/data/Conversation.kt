/*
 * Serializable conversation summary; decoding can omit kind, unread and updated_at, which fall
 * back to their defaults.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val id: String,
    val title: String,
    val kind: String = "chat",   // "chat" | "reports"
    val unread: Int = 0,
    val updated_at: String = "",
)
{
    /**
     * Case-sensitive exact match, so any kind other than "reports" counts as chat.
     */
    val isReports: Boolean get() = kind == "reports"
}
