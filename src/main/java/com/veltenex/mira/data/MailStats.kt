/*
 * Serializable mail statistics over a span of days, nesting totals, trend, per-country counts and
 * intent counts.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when keys are absent.
 */
@Serializable
data class MailStats(
    val days: Int = 0,
    val totals: MailTotals = MailTotals(),
    val trend: Trend = Trend(),
    val countries: List<CountryCount> = emptyList(),
    val intents: Map<String, Int> = emptyMap(),
)
