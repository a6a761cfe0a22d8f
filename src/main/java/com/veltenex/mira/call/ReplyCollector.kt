/*
 * Handles one streamed reply turn. Text deltas are appended to the shared all buffer and passed to
 * the sentence feed, and each sentence it returns is spoken. Tool events set or clear the call's
 * note, and error messages are spoken. over is set on End, so the caller holding that Ref can see
 * that the turn finished.
 */
package com.veltenex.mira.call

import com.veltenex.mira.data.TurnEvent
import com.veltenex.mira.voice.SentenceFeed
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Collect a turn: speak sentences as they arrive, show tool status, speak errors, note the end. */
internal class ReplyCollector(
    private val all: Ref.ObjectRef<String>,
    private val feed: SentenceFeed,
    private val service: CallService,
    private val over: Ref.BooleanRef,
) : FlowCollector<TurnEvent> {
    override suspend fun emit(value: TurnEvent) {
        when (value) {
            is TurnEvent.Text -> {
                all.element += value.delta
                for (s in feed.next(all.element)) service.say(s)
            }
            is TurnEvent.Tool -> Calls.update {
                // Any status other than running clears the note, and a tool name missing from
                // TOOL_NOTES gets a default note.
                val note = if (value.status == "running")
                    CallService.TOOL_NOTES[value.name] ?: "正在查…" else ""
                it.copy(note = note)
            }
            is TurnEvent.Error -> service.say(value.message)
            TurnEvent.End -> over.element = true
            else -> {}
        }
    }
}
