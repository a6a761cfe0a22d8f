/*
 * Extends a given comparator, breaking its ties by updated_at in descending order.
 */
package com.veltenex.mira.ui

import com.veltenex.mira.data.Conversation

class ThenNewestFirst(private val first: Comparator<Conversation>) : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int {
        val previousCompare = first.compare(a, b)
        // Swapped arguments reverse the order, so updated_at 5 sorts before 3.
        return if (previousCompare != 0) previousCompare else compareValues(b.updated_at, a.updated_at)
    }
}
