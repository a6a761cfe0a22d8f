package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/** Today's counts: customers, messages sent and replies. */
@Serializable data class Today(val customers: Int = 0, val sent: Int = 0, val replies: Int = 0)
