/*
 * Handles one press of the mic button per gesture. A press first checks the audio permission, then
 * the busy flag. After that it watches the pressed pointer until release, keeps a cancel state and
 * reports it on each change. On release it clears the cancel indicator and passes the final cancel
 * flag and the current transcript callback to the hold hooks.
 */
package com.veltenex.mira.ui

import android.Manifest
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State

/**
 * Press-and-hold gesture of the mic button. Without the record permission it asks
 * for it; otherwise, unless recognition is busy, it starts recording, reports when
 * the finger is dragged above cancelPx, and on release ends the recording with the
 * cancel flag and the transcript callback.
 */
internal class MicButtonGesture(
    private val ctx: android.content.Context,
    private val ask: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val hold: HoldHooks,
    private val cancelPx: Float,
    private val onCancelling: (Boolean) -> Unit,
    private val busyHearing: State<Boolean>,
    private val words: State<(String) -> Unit>,
) : suspend (androidx.compose.ui.input.pointer.PointerInputScope) -> Unit {
    override suspend fun invoke(scope: androidx.compose.ui.input.pointer.PointerInputScope) {
        scope.awaitEachGesture {
            val down = awaitFirstDown()
            // Consuming the down stops enclosing gesture handlers from also reacting to the press.
            down.consume()
            if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The press ends here without recording, so after granting the permission the user
                // has to press again.
                ask.launch(Manifest.permission.RECORD_AUDIO); return@awaitEachGesture
            }
            if (busyHearing.value) return@awaitEachGesture
            hold.start()
            // The last reported cancel state. onCancelling fires only when it flips, not on every
            // move.
            var cancel = false
            do {
                val event = awaitPointerEvent()
                // If the original pointer drops out of the event, this is treated like a release.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                // The position is relative to the button's top. With cancelPx = 120, y = -150
                // counts as dragged and y = -80 does not.
                val dragged = change.position.y < -cancelPx
                if (dragged != cancel) { cancel = dragged; onCancelling(cancel) }
                change.consume()
            } while (change.pressed)
            onCancelling(false)
            // The State is read when the transcript arrives, so the most recently supplied
            // callback is used.
            hold.end(cancel) { words.value(it) }
        }
    }
}
