/*
 * Draws every email of one inbox as rows inside a single rounded card, and reports a tapped row to
 * the caller through the mail's id.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.veltenex.mira.data.Inbox

@Composable
internal fun LazyItemScope.MailItemContent(
    box: Inbox,
    onOpen: (String) -> Unit
) = Column(
    modifier = Modifier
        .clip(RoundedCornerShape(18.dp))
        .background(C.card)
        .padding(vertical = 4.dp)
) {
    // Dividers go only before rows after the first, so three mails give two dividers, each inset
    // 64dp from the start.
    box.emails.forEachIndexed { idx, mail ->
        if (idx > 0) HorizontalDivider(
            modifier = Modifier.padding(start = 64.dp),
            color = C.line
        )
        // The row's tap handler passes mail.id on to onOpen.
        MailRow(mail) { onOpen(mail.id) }
    }
}
