package com.veltenex.mira.call

/** Synthesise one sentence to audio bytes for the speaker. */
internal suspend fun speakText(service: CallService, s: String): ByteArray =
    service.api.speak(s)
