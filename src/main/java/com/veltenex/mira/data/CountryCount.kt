/*
 * Serializable per-country sent and replied counts, both zero when absent from the input.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class CountryCount(val country: String, val sent: Int = 0, val replied: Int = 0)
