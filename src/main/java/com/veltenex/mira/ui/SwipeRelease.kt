/*
 * Settles a released card by comparing the larger axis offset with far, then either gliding it off
 * screen or back to centre.
 */
package com.veltenex.mira.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * On release: past the travel threshold (except for "site") glides the card
 * off-screen in the direction of [act] and reports the decision; otherwise
 * [springBack], reporting the decision only if the threshold was passed.
 */
@Suppress("LongParameterList")
suspend fun PointerInputScope.swipeRelease(
    x: Float,
    y: Float,
    far: Float,
    act: String,
    pos: Animatable<Offset, AnimationVector2D>,
    onGo: (String) -> Unit,
) {
    // With far 100 and x 120, "site" springs back but still reports its action; with x 80, no
    // action is reported at all.
    if (maxOf(abs(x), abs(y)) < far || act == "site") {
        springBack(pos)
        if (maxOf(abs(x), abs(y)) >= far) onGo(act)
        return
    }
    // At 1.4 times the card size the card is fully out of view; actions other than like and no
    // leave upward.
    val fling = size.width * 1.4f
    when (act) {
        "like" -> pos.animateTo(Offset(fling, y), tween(200))
        "no" -> pos.animateTo(Offset(-fling, y), tween(200))
        else -> pos.animateTo(Offset(x, -size.height * 1.4f), tween(200))
    }
    onGo(act)
}
