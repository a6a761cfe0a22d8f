/*
 * Holds the app's shared Compose colors as fully opaque ARGB hex values; several base colors have
 * paler Soft tints, and CallSetup uses frame for its dark panel.
 */
package com.veltenex.mira.ui

import androidx.compose.ui.graphics.Color

/** 界面配色。 */
object C {
    val frame = Color(0xFF17181B)
    val page = Color(0xFFEEF0F2)
    val card = Color(0xFFFFFFFF)
    val soft = Color(0xFFF5F6F8)
    val hover = Color(0xFFECEEF1)
    val ink = Color(0xFF16171A)
    val ink2 = Color(0xFF55585F)
    val muted = Color(0xFF8C9097)
    val line = Color(0xFFE4E6EA)
    val teal = Color(0xFF11907F)
    val tealDark = Color(0xFF0B6B60)
    val tealSoft = Color(0xFFE3F4F1)
    val orange = Color(0xFFE8743B)
    val orangeSoft = Color(0xFFFCEDE4)
    val crit = Color(0xFFD03B3B)
    val critSoft = Color(0xFFFBE4E4)
}
