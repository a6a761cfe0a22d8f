/*
 * Serializable holder for one text string, which is empty when absent from decoded input.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class Heard(
    val text: String = ""
)
