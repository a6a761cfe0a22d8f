/*
 * Serializable voice call record: only id is required, and every other field defaults to an empty
 * string.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceCall(
    val id: String,
    val kind: String = "",
    val title: String = "",
    val script: String = "",
    val conversation_id: String = "",
    val status: String = "",
)
