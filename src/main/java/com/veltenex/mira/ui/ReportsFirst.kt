/*
 * Orders conversations so that those with isReports true come before those with false.
 */
package com.veltenex.mira.ui

import com.veltenex.mira.data.Conversation

class ReportsFirst : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int = compareValues(b.isReports, a.isReports)
}
