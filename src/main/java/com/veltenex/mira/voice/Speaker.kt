/*
 * Turns queued text into speech by fetching MP3 bytes for each sentence and playing them one at a
 * time through MediaPlayer. say starts the fetch at once and sends the key with its pending result
 * into an unlimited channel, starting the consumer loop if none is active. The loop waits for each
 * fetch, then for the gate, plays the audio and bumps the played counter, which awaitIdle compares
 * with the queued count. stop cancels the loop and the fetches, then resets the channel, counters,
 * player and gate so later say calls start clean.
 */
package com.veltenex.mira.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

// Playback is a QUEUE, not a single current utterance: every sentence is fetched
// as soon as it is queued, and the sentences are played one after another.

internal class Speaker(
    private val context: Context,
    private val scope: CoroutineScope,
    private val fetch: suspend (String) -> ByteArray, // text → MP3
    private val onError: (String) -> Unit,
) {
    // What is playing RIGHT NOW.
    private val _speaking = MutableStateFlow<String?>(null)
    val speaking: StateFlow<String?> = _speaking

    private val _played = MutableStateFlow(0)
    val played: StateFlow<Int> = _played

    /**
     * A var because stop swaps in a new channel; start captures the current one, so each loop
     * drains only the channel it was started with.
     */
    private var queue = Channel<Pair<String, Deferred<ByteArray?>>>(Channel.UNLIMITED)
    private var loop: Job? = null
    private var player: MediaPlayer? = null

    // Every fetch is live the moment it is queued, so the next sentence is
    // fetched while the previous one is still playing.
    private val fetching = mutableListOf<Deferred<ByteArray?>>()

    // While held shut, sentences keep FETCHING but don't reach the speaker.
    private var gate = CompletableDeferred(Unit)

    /**
     * Counts accepted say calls since the last stop; after three say calls, awaitIdle returns once
     * played reaches 3.
     */
    private var queued = 0

    fun say(key: String, text: String) {
        if (text.isBlank()) return
        queued++
        val job = scope.async {
            try {
                fetch(text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError(e.message ?: "朗读失败")
                null
            }
        }
        fetching += job
        // A null loop (after stop) and a finished loop both fail this check, so either one starts
        // a new loop.
        if (loop?.isActive != true) start()
        queue.trySend(key to job)
    }

    fun hold() {
        // Idempotent: two callers sealing the gate must not strand whoever came
        // between them on the OLD gate — it would never open again.
        if (gate.isCompleted) gate = CompletableDeferred()
    }

    fun release() {
        gate.complete(Unit)
    }

    // Resolves once everything queued so far has been spoken.
    suspend fun awaitIdle() {
        // Returns at once when nothing is queued, because 0 >= 0.
        _played.first { it >= queued }
    }

    fun stop() {
        loop?.cancel()
        loop = null
        fetching.forEach { it.cancel() }
        fetching.clear()
        queue.close()
        // A fresh queue, or a killed loop would leave every later utterance
        // fetching into a void forever.
        queue = Channel(Channel.UNLIMITED)
        player?.let { mp -> runCatching { mp.stop(); mp.release() } }
        player = null
        _speaking.value = null
        queued = 0
        _played.value = 0
        // Open the gate for the NEXT utterance.
        gate = CompletableDeferred(Unit)
    }

    private var n = 0

    private fun start() {
        val q = queue
        loop = scope.launch {
            try {
                for ((key, job) in q) {
                    val bytes = job.await()
                    fetching -= job   // done: only fetches still running stay for stop to cancel
                    // The gate is read again for each sentence, so a hold issued during playback
                    // pauses before the next sentence. Fetching is not held back.
                    gate.await()
                    if (bytes != null) {
                        _speaking.value = key
                        play(bytes)
                    }
                    _played.value = _played.value + 1
                    // Cleared only when nothing else is buffered, so speaking does not flash null
                    // between back-to-back sentences.
                    if (q.isEmpty) _speaking.value = null
                }
            } finally {
                _speaking.value = null
            }
        }
    }

    // A few cache files, reused in rotation, not one per response.
    // Completion and error handlers resume the continuation explicitly.
    private suspend fun play(bytes: ByteArray) {
        // n % 4 cycles through tts-0 to tts-3, so the fifth play (n = 4) overwrites tts-0.
        val file = File(context.cacheDir, "tts-${n++ % 4}.mp3")
        file.writeBytes(bytes)
        suspendCancellableCoroutine<Unit> { cont ->
            val mp = MediaPlayer()
            player = mp
            fun done() {
                runCatching { mp.release() }
                if (player === mp) player = null
                // The isActive check means a second call to done does not resume the continuation
                // again.
                if (cont.isActive) cont.resume(Unit)
            }
            try {
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                mp.setDataSource(file.path)
                mp.setOnCompletionListener { done() }
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                mp.setOnErrorListener { _, _, _ -> done(); true }
                mp.prepare()
                mp.start()
            } catch (e: Throwable) {
                // A setup failure releases the player and resumes, so the loop moves on without
                // sound.
                done()
            }
            // Runs when stop cancels the loop mid-play. runCatching absorbs errors from a player
            // that is already released.
            cont.invokeOnCancellation { runCatching { mp.stop(); mp.release() } }
        }
    }
}
