/*
 * Holds one serializable contact record; each field has a default, so decoding tolerates absent
 * keys.
 */
package com.veltenex.mira.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key verify_why fills verifyWhy; the other properties use their own names as keys.
 */
@Serializable
data class Contact(
    val name: String = "",
    val role: String = "",
    val email: String = "",
    val verify: String = "",
    @SerialName("verify_why") val verifyWhy: String = "",
    val phone: String = "",
    val whatsapp: Boolean = false,
)
