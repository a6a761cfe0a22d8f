/*
 * Serializable version record; every field has a default, so decoding tolerates absent keys.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val latest: String = "0.0.0",
    val min: String = "0.0.0",
    val url: String = "",
    val page: String = "",
    val notes: String = "",
)
