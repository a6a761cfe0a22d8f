/*
 * Serializable pair of an integer cursor and a PhoneNotice list; both fields default, so decoding
 * tolerates missing keys.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class Notices(val cursor: Int = 0, val notices: List<PhoneNotice> = emptyList())
