/*
 * Serializable automatic-mailing task of a conversation's activity: its sending window and daily
 * cap, and whether automatic sending is on. Every field except id defaults.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketingTask(
    val id: String,
    val name: String = "",
    val mailbox: String = "",
    val enabled: Boolean = false,
    val hour_from: Int = 9,
    val hour_to: Int = 18,
    val daily_limit: Int = 50,
    val sent_today: Int = 0,
)
