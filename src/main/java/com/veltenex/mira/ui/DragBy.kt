/*
 * Follows a finger by snapping the offset without animation, adding each delta to the current
 * value.
 */
package com.veltenex.mira.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/** Move the top card by a drag delta. */
suspend fun dragBy(pos: Animatable<Offset, AnimationVector2D>, amount: Offset) {
    pos.snapTo(pos.value + amount)
}
