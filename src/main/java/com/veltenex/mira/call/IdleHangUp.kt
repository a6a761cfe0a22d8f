/*
 * Suspends for the given number of milliseconds, then ends the call with status done.
 */
package com.veltenex.mira.call

import kotlinx.coroutines.delay

/** Hang up after the given delay. */
internal suspend fun idleHangUp(after: Long, service: CallService) {
    delay(after)
    service.end("done")
}
