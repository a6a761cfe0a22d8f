/*
 * Serializable labeled point; missing sent or replied counts decode to zero.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class TrendPoint(
    val label: String,
    val sent: Int = 0,
    val replied: Int = 0
)
