/*
 * Serializable reference holding a required task_id and a title that defaults to empty.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class DeckRef(
    val task_id: String,
    val title: String = ""
)
