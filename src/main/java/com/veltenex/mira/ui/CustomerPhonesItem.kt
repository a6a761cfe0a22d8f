/*
 * Renders a customer's company phones as one lazy-list card: a bold heading, then one PhoneLine
 * per number.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.veltenex.mira.data.CustomerDetail

@Composable
internal fun LazyItemScope.CustomerPhonesItem(detail: CustomerDetail) {
    Card {
        Text("公司电话", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // An empty phones list leaves just the heading, unlike the contacts and mails cards.
        detail.phones.forEach { phone ->
            PhoneLine(phone.phone, phone.whatsapp)
        }
    }
}
