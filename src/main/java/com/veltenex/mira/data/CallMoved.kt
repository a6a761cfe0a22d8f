/*
 * Serializable status, credit flag and text; absent keys decode to defaults.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class CallMoved(
    val status: String = "",
    val no_credits: Boolean = false,
    val say: String = "",
)
