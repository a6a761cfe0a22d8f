/*
 * Wraps content in a MaterialTheme with a light color scheme, so composables inside read these
 * colors through MaterialTheme.colorScheme.
 */
package com.veltenex.mira.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ─────────────────────────────────────────────────────────────────────────────
// Material theme
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun MiraTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set, and every other role keeps its lightColorScheme default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = C.frame,
            onPrimary = Color.White,
            background = C.page,
            onBackground = C.ink,
            surface = C.card,
            onSurface = C.ink,
            surfaceVariant = C.soft,
            onSurfaceVariant = C.ink2,
            error = C.crit,
            outline = C.line,
        ),
        content = content,
    )
}
