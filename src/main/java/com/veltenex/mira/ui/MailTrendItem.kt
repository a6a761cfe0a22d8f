/*
 * Supplies a lazy list item body that renders TrendCard from only the trend part of the stats.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.veltenex.mira.data.MailStats

internal fun MailTrendItem(stats: MailStats): @Composable LazyItemScope.() -> Unit = {
    TrendCard(stats.trend)
}
