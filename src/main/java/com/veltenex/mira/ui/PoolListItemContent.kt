/*
 * Shows a customer list as one rounded card inside a lazy list item, with a PoolRow per customer
 * and dividers between rows. The class implements the composable lambda type with a LazyItemScope
 * receiver, so an instance can be passed wherever lazy item content is expected.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.veltenex.mira.data.CustomerList

// The grouped card around the POOL rows.
private class PoolListItemContent(
    private val list: CustomerList,
    private val onOpen: (String) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The clip comes before the background, so the fill is cut to the 18dp rounded corners.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(C.card)
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Dividers go only before rows after the first, so three customers give two dividers
            // and an empty list leaves an empty padded card.
            list.customers.forEachIndexed { index, customer ->
                if (index > 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 64.dp),
                        color = C.line,
                    )
                }
                // The row's callback passes only this customer's id on to onOpen.
                PoolRow(customer, { onOpen(customer.id) })
            }
        }
    }
}
