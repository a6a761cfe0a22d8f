package com.veltenex.mira.call

/** Hang up once the held audio is done. */
internal suspend fun endHeldAudio(service: CallService) = service.end("done")
