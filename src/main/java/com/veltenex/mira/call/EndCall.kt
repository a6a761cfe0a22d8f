/*
 * Finishes a call on the server, ignoring any failure, and only then clears the local state.
 */
package com.veltenex.mira.call

import kotlinx.coroutines.delay

/** Move the call to the given status on the server, wait, then clear it if it is still the current call. */
internal suspend fun endCall(service: CallService, live: Calls.Live, status: String) {
    runCatching { service.api.moveCall(live.call.id, status) }
    delay(1500)
    // Comparing ids leaves alone any other call that was set during the pause.
    if (Calls.now.value?.call?.id == live.call.id) Calls.set(null)
}
