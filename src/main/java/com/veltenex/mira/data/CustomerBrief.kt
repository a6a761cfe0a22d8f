/*
 * Serializable customer summary: a required id plus text details.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/**
 * Fields other than id that are missing from input decode to empty strings.
 */
@Serializable
data class CustomerBrief(
    val id: String,
    val name: String = "",
    val domain: String = "",
    val country: String = "",
    val industry: String = "",
    val contacts_status: String = "",
)
