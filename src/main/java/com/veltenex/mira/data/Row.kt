/*
 * Defines one serializable record where only id and role must be given; other fields default to
 * empty text, null or zero.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable data class Row(
    val id: String,
    val role: String,
    val content: String = "",
    val name: String? = null,
    val status: String? = null,
    val card: String? = null,
    val action_id: String? = null,
    val args: JsonObject? = null,
    val result: JsonObject? = null,
    val at: String? = null,
    val report: JsonObject? = null,
    val count: Int = 0
)
