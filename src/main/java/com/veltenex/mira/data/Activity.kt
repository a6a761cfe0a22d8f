/*
 * Holds search and marketing tasks, a Today value, recent customer briefs and events as one
 * serializable value.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so decoding tolerates any missing key.
 */
@Serializable
data class Activity(
    val tasks: List<SearchTask> = emptyList(),
    val marketing: List<MarketingTask> = emptyList(),
    val today: Today = Today(),
    val recent: List<CustomerBrief> = emptyList(),
    val events: List<Event> = emptyList(),
)
