/*
 * Renders a customer's mail history as a lazy-list card, with one MailRow per mail in list order.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.veltenex.mira.data.CustomerDetail

@Composable
internal fun LazyItemScope.CustomerMailsItem(detail: CustomerDetail) {
    Card {
        Text("邮件往来", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The placeholder appears only for an empty list, and the loop below then draws nothing.
        if (detail.mails.isEmpty()) {
            Text("还没给这家发过邮件", color = C.muted, fontSize = 13.sp)
        }
        detail.mails.forEach { mail ->
            MailRow(mail)
        }
    }
}
