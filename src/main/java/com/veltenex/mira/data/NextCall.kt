/*
 * Serializable reply of the calls/next long poll: the call to ring, or null when none came.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class NextCall(val call: VoiceCall? = null)
