/*
 * Supplies a lazy list item body that renders CountryCard from only the countries part of the
 * stats.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.veltenex.mira.data.MailStats

internal fun MailCountryItem(stats: MailStats): @Composable LazyItemScope.() -> Unit = {
    CountryCard(stats.countries)
}
