/*
 * Serializable phone string plus whatsapp flag, defaulting to "" and false when keys are absent.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class Phone(val phone: String = "", val whatsapp: Boolean = false)
