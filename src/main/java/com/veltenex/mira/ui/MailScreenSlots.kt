/*
 * Holds the placeholder item shown by a lazy list with no sent mails as one shared composable
 * lambda, created once when the object is first accessed.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The text runs to more than one sentence, so it sets a 20.sp line height over 13.sp type and pads
 * only horizontally by 8.dp.
 */
internal object MailScreenSlots {
    // Placeholder shown when no mails have been sent in the period
    internal val nothingSentNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "\u8fd9\u6bb5\u65f6\u95f4\u8fd8\u6ca1\u6709\u53d1\u51fa\u7684\u90ae\u4ef6\u3002\u5728\u5bf9\u8bdd\u91cc\u8ba9 Mira \u5199\u5f00\u53d1\u4fe1\uff0c\u6216\u5728\u7535\u8111\u4e0a\u7684\u8425\u9500\u4e2d\u5fc3\u5efa\u81ea\u52a8\u8425\u9500\u4efb\u52a1\u3002",
            modifier = Modifier.padding(horizontal = 8.dp),
            color = C.muted,
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
    }
}
