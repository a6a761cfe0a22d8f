/*
 * Serializable mail counters plus a reply rate, each defaulting to zero when not given.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class MailTotals(
    val sent: Int = 0,
    val failed: Int = 0,
    val bounced: Int = 0,
    val replied: Int = 0,
    val reply_rate: Double = 0.0,
    val reached: Int = 0,
)
