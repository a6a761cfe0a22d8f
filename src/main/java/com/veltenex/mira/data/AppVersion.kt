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

/** True when dotted version [a] is above [b], part by part: "1.10.0" is newer than "1.9.2". */
fun newer(a: String, b: String): Boolean {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    return false
}
