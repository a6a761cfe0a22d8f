/*
 * Holds the single current call as a StateFlow that the UI observes, and CallService writes it
 * through set and update. Screen actions are forwarded to the registered service and do nothing
 * while none is set, so the service must assign itself before intents take effect.
 */
package com.veltenex.mira.call

import com.veltenex.mira.data.VoiceCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The in-call state the UI renders; CallService drives it. */
object Calls {
    enum class Phase { Ringing, Talking, Ended }

    /** What the call is doing right now. */
    enum class Turn { Speaking, Listening, Hearing, Thinking, Idle, NoMic }

    data class Line(val text: String, val mine: Boolean = false)
    data class Live(
        val call: VoiceCall,
        val phase: Phase = Phase.Ringing,
        val lines: List<Line> = emptyList(),
        /** sentence number currently spoken; -1 when none */
        val speaking: Int = -1,
        /** highest sentence number spoken so far */
        val said: Int = -1,
        /** what the call is doing right now */
        val turn: Turn = Turn.Speaking,
        /** voice loudness level */
        val level: Float = 0f,
        /** what a tool is doing right now; empty when nothing runs */
        val note: String = "",
    )

    private val _now = MutableStateFlow<Live?>(null)
    val now: StateFlow<Live?> = _now

    /**
     * Volatile so that a service assigned on one thread is seen by UI calls made on another.
     */
    @Volatile
    internal var service: CallService? = null

    internal fun set(l: Live?) { _now.value = l }
    internal fun update(f: (Live) -> Live) {
        // Updates are dropped when no call is active, so update never creates a call.
        val cur = _now.value ?: return
        _now.value = f(cur)
    }

    /** The screen's intents. */
    fun answer() = service?.answer()
    /**
     * Decline and hang up differ only in the status string passed to end.
     */
    fun decline() = service?.end("declined")
    fun hangUp() = service?.end("done")
    fun replay() = service?.replay()
    fun tapMic() = service?.tapMic()
    /** The run-time microphone dialog answered. */
    fun micAnswered(granted: Boolean) = service?.micAnswered(granted)
}
