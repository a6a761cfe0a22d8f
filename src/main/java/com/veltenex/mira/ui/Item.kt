/*
 * Models the entries of a conversation timeline as a sealed set of data classes, each carrying its
 * own key alongside fields specific to its variant. Because the interface is sealed, a when over
 * an Item can cover every variant without an else branch.
 */
package com.veltenex.mira.ui

import com.veltenex.mira.data.DeckRef
import kotlinx.serialization.json.JsonObject

/**
 * 会话时间线上的一条条目。
 */
sealed interface Item {
    val key: String

    data class Mira(
        override val key: String,
        val text: String,
        /** 本条回复的快捷回复按钮。 */
        val quick: List<String> = emptyList(),
        /** 本条回复携带的卡包(deck)。 */
        val decks: List<DeckRef> = emptyList(),
    ) : Item

    data class User(override val key: String, val text: String) : Item
    data class Thinking(override val key: String, val text: String, val live: Boolean = false) : Item
    data class Step(override val key: String, val label: String, val status: String) : Item

    /** 等待某个工具的条目。 */
    data class Waiting(override val key: String, val tool: String) : Item
    data class Customers(override val key: String, val count: Int) : Item
    /**
     * A Card keeps its args as raw JSON, and result stays null unless a value is passed, since
     * null is also its default.
     */
    data class Card(
        override val key: String,
        val card: String,
        val actionId: String,
        val args: JsonObject,
        val status: String,
        val result: JsonObject? = null,
    ) : Item

    data class Problem(override val key: String, val text: String) : Item
}
