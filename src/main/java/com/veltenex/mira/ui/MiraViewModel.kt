/*
 * Drives the assistant's chat screens from one MutableStateFlow of UiState: every public method
 * changes it only through copy-based updates, and the UI reads the read-only ui view. Sending text
 * creates a conversation on first use, then runTurn streams agent events into items and runs
 * itself again with resume while the done event asks for another pass. Pushed reports, tab
 * switches and card decisions refresh the list, the activity feed or the open conversation. The
 * busy flag stops send and refreshOpen from starting a second turn, and logout cancels the running
 * turn and resets the state.
 */
package com.veltenex.mira.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltenex.mira.MiraApp
import com.veltenex.mira.data.ApiError
import com.veltenex.mira.data.Conversation
import com.veltenex.mira.voice.Wav
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Everything the UI renders. */
data class UiState(
    val screen: Screen = Screen.HOME,
    val tab: Tab = Tab.HOME,
    val convs: List<Conversation> = emptyList(),
    val open: Conversation? = null,
    val items: List<Item> = emptyList(),
    val busy: Boolean = false,
    val voice: Boolean = false,
    val error: String? = null,
    /** Shown once, then cleared. */
    val notice: String? = null,
    val onboardToken: String? = null,
    /** Hub activity feed — null until the first load, a load may legitimately come back empty. */
    val activity: List<Activity>? = null,
    val topic: String? = null,
)

/**
 * Holds the conversation state and the turn loop.
 */
class MiraViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Application must be a MiraApp; the cast throws ClassCastException for any other
     * Application.
     */
    private val auth = (app as MiraApp).authed
    private val api = auth.api

    private val _ui = MutableStateFlow(UiState())
    val ui = _ui.asStateFlow()

    /** The running turn, cancelled on logout. */
    private var turn: Job? = null

    // Audio captured by the current hold; read once the recording job has finished.
    private var heard: ByteArray? = null

    /**
     * On logout the running turn is cancelled and any held audio dropped before the state is
     * rebuilt, so a late event cannot write into the fresh state.
     */
    init {
        auth.onLoggedOut {
            turn?.cancel()
            turn = null
            heard = null
            // The state is replaced with defaults except onboardToken, which is carried over from
            // the previous state.
            _ui.update { UiState(onboardToken = it.onboardToken) }
        }
        // Each pushed report becomes a notice, refreshes the list and reloads an open reports conversation.
        viewModelScope.launch {
            (app as MiraApp).reports.collect { notice ->
                _ui.update {
                    it.copy(notice = notice.title)
                }
                refreshList()
                val open = _ui.value.open
                // Only a reports conversation is reloaded, and only when no turn is running,
                // because openConv replaces items and would discard what a live turn is streaming
                // in.
                if (open != null && open.isReports && !_ui.value.busy) openConv(open)
            }
        }
    }

    /** True once a credential is held — the next API call is expected to succeed. */
    fun signedIn(): Boolean = auth.signedIn

    /**
     * Called by the UI after it has shown the notice.
     */
    fun noticed() = _ui.update { it.copy(notice = null) }

    fun resetOnboard() = _ui.update { it.copy(onboardToken = null) }


    /**
     * Launches its own coroutine, so callers do not wait for it; on failure the previous convs
     * stay and only error is set.
     */
    private fun refreshList() {
        viewModelScope.launch {
            runCatching { api.listConvs() }
                .onSuccess { list -> _ui.update { it.copy(convs = list, error = null) } }
                .onFailure { e -> _ui.update { it.copy(error = e.message) } }
        }
    }


    /**
     * Every tab other than HOME shows the HISTORY screen, and any open conversation is closed.
     */
    fun onTab(tab: Tab) {
        _ui.update {
            it.copy(
                tab = tab,
                screen = if (tab == Tab.HOME) Screen.HOME else Screen.HISTORY,
                open = null,
            )
        }
        if (tab == Tab.ACTIVITY) viewModelScope.launch { loadActivity() }
    }

    /**
     * A failed load stores an empty list rather than null, so the feed counts as loaded and the
     * error is shown beside it.
     */
    private suspend fun loadActivity() {
        runCatching { api.hubActivity() }
            .onSuccess { list ->
                _ui.update { it.copy(activity = list, error = null) }
            }
            .onFailure { e ->
                _ui.update { it.copy(activity = emptyList(), error = e.message) }
            }
    }

    fun openConv(conv: Conversation) {
        viewModelScope.launch {
            runCatching { api.getConv(conv.id) }
                .onSuccess { detail ->
                    // Stored messages become the items the UI renders.
                    val items = (detail.conv.messages ?: emptyList()).mapNotNull { m ->
                        when (m.kind) {
                            "card" -> m.let {
                                // A stored card must carry tool, args, actionId and status.
                                Item.Card(
                                    tool = it.tool!!,
                                    args = it.args!!,
                                    actionId = it.actionId!!,
                                    status = it.status!!,
                                    result = it.result,
                                )
                            }
                            "reports" -> m.reports.firstOrNull()?.let {
                                // Only the first report of a reports message is rendered.
                                Item.Report(m.text, it.report, it.reportTitle.orEmpty())
                            }
                            else -> m.text?.let { Item.Msg(m.role, it, m.taskId) }
                        }
                    }
                    // The loaded messages replace items entirely and switch the screen to the
                    // conversation.
                    _ui.update {
                        it.copy(
                            screen = Screen.CONV,
                            open = detail.conv,
                            items = items,
                            topic = detail.conv.topic,
                            error = null,
                        )
                    }
                }
                .onFailure { e -> _ui.update { it.copy(error = e.message) } }
        }
    }

    /**
     * Clearing open makes the next send create a new conversation through ensureConv.
     */
    fun newConv() {
        _ui.update {
            it.copy(screen = Screen.CONV, tab = Tab.HOME, open = null, items = emptyList(), topic = null)
        }
    }

    /** The conversation picks its own topic name from the first line the user says. */
    private var topic: String? = null

    /**
     * Returns the open conversation if there is one; otherwise it creates one from the first text,
     * and the shown topic takes the given name or else the server's.
     */
    private suspend fun ensureConv(first: String, topic: String? = null): Conversation {
        _ui.value.open?.let { return it }
        val conv = api.createConv(first, topic)
        _ui.update {
            it.copy(
                open = conv,
                topic = topic ?: conv.topic,
            )
        }
        // Refreshes the list so the new conversation shows up in history.
        refreshList()
        return conv
    }

    fun setTopic(name: String) {
        _ui.update { it.copy(topic = name) }
    }

    fun dismissError() = _ui.update { it.copy(error = null) }

    /**
     * The agent's half of the turn: a clarify pauses, cards complete, tasks file
     * reports.
     */
    private suspend fun runTurn(conv: Conversation, text: String, resume: Boolean) {
        _ui.update { it.copy(busy = true, error = null) }
        try {
            // Both locals are written by the event callback and read once the stream has ended.
            var again = false
            var streamError: ApiError? = null
            // Each event appends one item; event types not listed here are ignored.
            val result = api.streamReply(conv.id, text, resume) { ev ->
                when (ev.t) {
                    "say" -> if (ev.text.isNotBlank()) _ui.update { s ->
                        s.copy(
                            items = s.items + Item.Msg("mira", ev.text),
                        )
                    }
                    "card" -> _ui.update { s ->
                        s.copy(
                            items = s.items + Item.Card(tool = ev.tool!!, args = ev.args!!, actionId = ev.actionId!!),
                        )
                    }
                    "auto" -> _ui.update { s ->
                        s.copy(
                            items = s.items + Item.Auto(ev.tool!!, ev.args!!),
                        )
                    }
                    "reports" -> _ui.update { s ->
                        s.copy(
                            items = s.items + Item.Report(ev.text, ev.report, ev.reportTitle.orEmpty()),
                        )
                    }
                    "no_such_task" -> _ui.update { s ->
                        s.copy(
                            items = s.items + Item.Msg("mira", ev.text),
                        )
                    }
                    "error" -> streamError = ApiError(ev.message ?: "agent error", retryable = false)
                    "done" -> again = ev.again == true
                }
            }
            // An agent error event's message wins over the transport error; the return skips the
            // follow-up pass, while finally still clears busy.
            result.onFailure {
                _ui.update { s -> s.copy(error = streamError?.message ?: (it as? ApiError)?.message) }
                return
            }
            // Follow-up passes send empty text with resume set and repeat, one level deeper each
            // time, until a done event no longer sets again.
            if (again) {
                runTurn(conv, "", resume = true)
            }
        } finally {
            _ui.update { it.copy(busy = false) }
        }
    }

    /** After a push or a reopen: ask what happened, and render only that. */
    fun refreshOpen() {
        val conv = _ui.value.open ?: return
        // Reports conversations are reloaded rather than resumed.
        if (conv.isReports) return openConv(conv)
        if (_ui.value.busy) return
        turn = viewModelScope.launch { runTurn(conv, "", resume = true) }
    }

    fun send(text: String) {
        // Blank input and input sent during a running turn are dropped.
        if (_ui.value.busy || text.isBlank()) return
        // The topic is the first line of the first message, cut to 60 characters, or a fixed
        // default when that line is blank; for "Book a table\nfor two" it is "Book a table". Once
        // set it is not recomputed here.
        topic = topic ?: text.lines().first().let {
            if (it.isNotBlank()) it else "新对话"
        }.take(60)
        turn = viewModelScope.launch {
            // The user's message and busy are set before any network call, so a second send is
            // refused at once.
            _ui.update {
                it.copy(
                    items = it.items + Item.Msg("user", text),
                    busy = true,
                    error = null,
                )
            }
            try {
                val conv = ensureConv(text, topic)
                // From here the topic follows the name the conversation itself holds.
                topic = conv.topic
                runTurn(conv, text, resume = false)
            } catch (e: ApiError) {
                _ui.update { it.copy(error = e.message, busy = false) }
            }
        }
    }

    /** Confirm or cancel a tentative action. */
    fun decide(ok: Boolean, card: Item.Card, edited: JsonObject) = viewModelScope.launch {
        try {
            // Cancelling returns no body, so the card keeps its args and gets a local status.
            val result = if (ok) api.confirm(card.actionId, edited) else {
                api.cancel(card.actionId)
                null
            }
            // For example, a cancel leaves result null, giving status "cancelled", the card's old
            // args and a null result.
            val status = result?.get("status")?.jsonPrimitive?.content ?: if (ok) "done" else "cancelled"
            val newArgs = result?.get("args") as? JsonObject ?: card.args
            val resultObj = result?.get("result") as? JsonObject
            _ui.update { s ->
                s.copy(
                    items = s.items.map {
                        // Every card with the same actionId is updated; all other items are kept
                        // as they are.
                        if (it is Item.Card && it.actionId == card.actionId) {
                            it.copy(args = newArgs, status = status, result = resultObj)
                        } else {
                            it
                        }
                    },
                )
            }
            // A confirmed action may add to the hub feed, so the feed is reloaded.
            if (ok) loadActivity()
            val open = _ui.value.open
            // The follow-up turn starts only when the server returns follow_up true, a
            // conversation is open and no turn is running.
            if (result?.get("follow_up")?.jsonPrimitive?.content == "true" && open != null && !_ui.value.busy) {
                // Busy is set before the launch so a call that lands before the new turn starts
                // sees it.
                _ui.update { it.copy(busy = true) }
                turn = viewModelScope.launch { runTurn(open, "", resume = true) }
            }
        } catch (e: ApiError) {
            _ui.update { it.copy(error = e.message) }
            // After a failed decision the open conversation is resumed or reloaded so the cards
            // match the server again.
            refreshOpen()
        }
    }

    // -- voice ----------------------------------------------------------------

    /** Open the recorder for one hold; the returned job ends when the recording does. */
    fun beginHold(): Job {
        // Clears the previous hold's audio so an empty recording cannot reuse it.
        heard = null
        return viewModelScope.launch { Recorder.capture { heard = it } }
    }

    /** Wait for the recording to end, then transcribe it unless the hold was cancelled. */
    fun endHold(rec: Job, cancel: Boolean, into: (String) -> Unit) = viewModelScope.launch {
        // Joining first makes sure the capture callback has run before heard is read.
        rec.join()
        val bytes = heard ?: return@launch
        // A cancelled hold is dropped only after the recording has ended.
        if (cancel) return@launch
        // < 0.4s of audio is an accidental tap, not an utterance worth transcribing.
        if (bytes.size < 16_000 * 2 * 2 * 2 / 10) {
            _ui.update { it.copy(notice = "说话时间太短") }
            return@launch
        }
        // voice marks the transcription in progress and is cleared again whether it succeeds or
        // fails.
        _ui.update { it.copy(voice = true) }
        runCatching { api.listen(Wav.of(bytes)) }
            .onSuccess {
                // A blank transcript becomes a notice asking the user to repeat; any other text
                // goes to into.
                if (it.isBlank()) _ui.update { s -> s.copy(notice = "没听清，再说一次") } else into(it)
            }
            .onFailure { e -> _ui.update { it.copy(error = e.message) } }
        _ui.update { it.copy(voice = false) }
    }

}
