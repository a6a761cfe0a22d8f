package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/**
 * A card in the deck. Only [id] is required; every other field falls back
 * to an empty or zero default when missing from the serialized form.
 */
@Serializable
data class DeckCard(
    val id: String,
    val name: String = "",
    val domain: String = "",
    val country: String = "",
    val industry: String = "",
    val intro: String = "",
    val why: String = "",
    val business_type: String = "",
    // Product / service names; empty when none are known.
    val products: List<String> = emptyList(),
    // Number of contacts for this business.
    val contacts: Int = 0,
    val finding: Boolean = false,
)
