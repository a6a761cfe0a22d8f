/*
 * Serializable series of points; missing fields decode to "day" and an empty list.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class Trend(
    val by: String = "day",
    val points: List<TrendPoint> = emptyList()
)
