/*
 * Serializable holder of customer briefs and a separate total count, both empty by default.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class CustomerList(
    val customers: List<CustomerBrief> = emptyList(),
    val total: Int = 0,
)
