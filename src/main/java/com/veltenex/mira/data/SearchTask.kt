/*
 * Serializable task record in which every field except id has a default, so JSON that leaves
 * fields out still decodes.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SearchTask(
    val id: String,
    val title: String = "",
    val status: String = "",
    val params: JsonObject = JsonObject(emptyMap()),
    val added: Int = 0, val target: Int = 0, val today: Int = 0,
    val days_done: Int = 0, val days: Int = 0, val error: String = "",
) {
    /**
     * A getter with no backing field, so it is not serialized; an empty or unlisted status counts
     * as inactive.
     */
    val active get() = status in setOf("queued", "running", "paused", "failed")
}
