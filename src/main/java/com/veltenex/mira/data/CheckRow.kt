package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/** One check row: key [k], value [v] and an optional [url]. */
@Serializable
data class CheckRow(val k: String = "", val v: String = "", val url: String = "")
