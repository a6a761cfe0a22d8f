/*
 * DeckHooks bundles the deck callbacks, each defaulting to a no-op.
 */
package com.veltenex.mira.ui

data class DeckHooks(
    val load: (String) -> Unit = {},
    val swipe: (String, String) -> Unit = { _, _ -> },
    val undo: (String) -> Unit = {},
    val note: (String) -> Unit = {},
)
