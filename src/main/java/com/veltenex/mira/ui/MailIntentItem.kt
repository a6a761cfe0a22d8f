/*
 * Supplies a lazy list item body that renders IntentCard from the intents and passes the replied
 * total alongside them.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.veltenex.mira.data.MailStats

internal fun MailIntentItem(stats: MailStats): @Composable LazyItemScope.() -> Unit = {
    IntentCard(stats.intents, stats.totals.replied)
}
