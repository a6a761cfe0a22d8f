/*
 * Holds the switch-account button label as one shared composable lambda for a row content slot.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Unlike the other button labels here, this one sets FontWeight.SemiBold at 13.sp.
 */
internal object LoginScreenSlots {
    // Label of the switch-account button
    internal val otherAccountLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u6362\u4e2a\u8d26\u53f7\u767b\u5f55",
            color = C.tealDark,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
