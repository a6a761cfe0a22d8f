package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/**
 * Notice delivered to the phone. Only [id] is required; the other fields
 * fall back to their defaults when absent from the serialized form.
 */
@Serializable
data class PhoneNotice(
    val id: String,
    val seq: Int = 0,
    val conversation_id: String = "",
    val title: String = "",
    val body: String = "",
    val kinds: List<String> = emptyList(),
)
