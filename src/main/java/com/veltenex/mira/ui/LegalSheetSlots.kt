/*
 * Holds the close button's label as one shared composable lambda for a row content slot.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Initialized once, so every use receives the same lambda instance.
 */
internal object LegalSheetSlots {
    // Label of the close button
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u5173\u95ed",
            color = C.tealDark,
            fontSize = 14.sp
        )
    }
}
