/*
 * Recognises a leftward drag that begins at the right border and streams its horizontal movement
 * to onDrag. On lift it reports the horizontal release velocity to onEnd. Each gesture passes in
 * order through an edge check, a touch-slop wait, a direction check and then the drag loop.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange

/**
 * Edge-swipe gesture that drives the activity side panel. Only a leftward drag
 * starting within `edge` px of the right border arms the gesture; callbacks report
 * the drag deltas and the release velocity, the settle decision is left to the caller.
 */
internal class EdgeSwipe(
    private val edge: Float,
    private val onDrag: (Float) -> Unit,
    private val onEnd: (Float) -> Unit,
) : suspend (androidx.compose.ui.input.pointer.PointerInputScope) -> Unit {
    override suspend fun invoke(scope: androidx.compose.ui.input.pointer.PointerInputScope) {
        scope.awaitEachGesture {
            // The Initial pass and requireUnconsumed = false let this see the down before children
            // do, even if one of them would consume it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // For example, with a width of 1080 and edge = 40, only downs at x ≥ 1040 go on.
            if (down.position.x < size.width - edge) return@awaitEachGesture
            var total = 0f
            // A null result means the pointer lifted or the slop was taken by others, and the
            // gesture is abandoned.
            val touch = awaitHorizontalTouchSlopOrCancellation(down.id) { c, over ->
                c.consume()
                total = over
            } ?: return@awaitEachGesture
            // A positive overshoot means a rightward start, which this gesture ignores.
            if (total > 0f) return@awaitEachGesture
            val velocity = androidx.compose.ui.input.pointer.util.VelocityTracker()
            velocity.addPosition(touch.uptimeMillis, touch.position)
            // The first delta is the overshoot past the slop, so the panel starts from where the
            // slop ended.
            onDrag(total)
            horizontalDrag(touch.id) { c ->
                velocity.addPosition(c.uptimeMillis, c.position)
                onDrag(c.positionChange().x)
                c.consume()
            }
            // The velocity is in px per second, and a leftward fling gives a negative x.
            onEnd(velocity.calculateVelocity().x)
        }
    }
}

/** Runs [EdgeSwipe] on this element: a leftward drag from the right border. */
internal fun androidx.compose.ui.Modifier.edgeSwipe(edge: Float = 48f, onDrag: (Float) -> Unit, onEnd: (Float) -> Unit) =
    pointerInput(Unit, EdgeSwipe(edge, onDrag, onEnd))
