package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/** Le paquet : ses cartes, le nombre restant et le nombre trouvé. */
@Serializable
data class Deck(
    val cards: List<DeckCard> = emptyList(),
    val left: Int = 0,
    val found: Int = 0,
)
