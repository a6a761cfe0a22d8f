/*
 * Serializable record of kind, text and at, each defaulting to an empty string.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class Event(
    val kind: String = "",
    val text: String = "",
    val at: String = ""
)
