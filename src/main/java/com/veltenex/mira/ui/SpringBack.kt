/*
 * Returns a released card to the origin with a 200 ms tween, suspending until the glide ends.
 */
package com.veltenex.mira.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset

/** Glide a released card back to centre. */
suspend fun springBack(pos: Animatable<Offset, AnimationVector2D>) {
    pos.animateTo(Offset.Zero, tween(200))
}
