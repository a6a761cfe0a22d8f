/*
 * Keeps deck-session state immutable: each transition returns a changed copy for the caller to
 * store. loaded ends loading; swiped and undone move cards between cards and done like a stack,
 * keeping left and tally in step.
 */
package com.veltenex.mira.ui

import com.veltenex.mira.data.Deck
import com.veltenex.mira.data.DeckCard

/**
 * UI state for a deck session. The first entry of [cards] is the top card;
 * decided cards move from [cards] into [done] and are counted in [tally].
 */
data class DeckUi(
    val loading: Boolean = true,
    val cards: List<DeckCard> = emptyList(),
    val left: Int = 0,
    val done: List<Pair<DeckCard, String>> = emptyList(),
    val tally: Map<String, Int> = emptyMap(),
    val message: String = "",
    val busy: Boolean = false,
) {
    val top: DeckCard? get() = cards.firstOrNull()
    /**
     * Requires loading to have ended, so the empty starting list is not treated as finished.
     */
    val finished: Boolean get() = !loading && cards.isEmpty()
    fun count(act: String): Int = tally[act] ?: 0

    val summary: String
        get() = if (done.isEmpty() && tally.values.sum() == 0) {
            "这批客户都看过了。"
        } else {
            "这批看完了：感兴趣 ${count("like")} 家，不感兴趣 ${count("no")} 家，" +
                "跳过 ${count("skip")} 家。Mira 会照你的选择调整以后找的客户。"
        }

    fun loaded(d: Deck) = copy(loading = false, cards = d.cards, left = d.left)

    /** Record a swipe decision and remove the top card. */
    fun swiped(act: String): DeckUi {
        // Swiping with no cards returns the same state, and left is clamped at zero so it never
        // goes negative.
        val card = top ?: return this
        return copy(
            cards = cards.drop(1),
            left = maxOf(0, left - 1),
            done = done + (card to act),
            tally = tally + (act to count(act) + 1),
            message = "${card.name}：${SAY[act] ?: act}",
        )
    }

    /** Take the most recent decision back. */
    fun undone(): DeckUi {
        // Restores the newest done entry to the top, so after two swipes the second card returns
        // first, and its tally count stops at zero.
        val (card, act) = done.lastOrNull() ?: return this
        return copy(
            cards = listOf(card) + cards,
            left = left + 1,
            done = done.dropLast(1),
            tally = tally + (act to maxOf(0, count(act) - 1)),
            message = "撤销了：${card.name}",
        )
    }

    companion object {
        /** Labels shown for each swipe action. */
        val SAY = mapOf("like" to "感兴趣", "no" to "不感兴趣", "skip" to "跳过", "site" to "看官网")
    }
}
