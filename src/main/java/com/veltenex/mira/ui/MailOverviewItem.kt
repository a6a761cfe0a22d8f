/*
 * Supplies a lazy list item body that renders the Overview card from the given stats.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.veltenex.mira.data.MailStats

internal fun MailOverviewItem(stats: MailStats): @Composable LazyItemScope.() -> Unit = {
    Overview(stats)
}
