/*
 * Serializable record of one customer mail; absent fields decode to their defaults.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class CustomerMail(
    val subject: String = "",
    val status: String = "",
    val round: Int = 1,
    val at: String = "",
    val replied: Boolean = false,
)
