/*
 * Holds the whole screen state in one UiState flow and turns each user action into a server call
 * launched in viewModelScope, whose result is folded back into state with update. Startup resumes
 * a saved session. A signed-in user gets afterSignIn's 20-second loop, which refreshes the list,
 * reopens a report conversation that has unread items and re-fetches while a card is pending.
 * Sending shows a local bubble, creates the conversation on first send, then runTurn streams
 * events into items only while that conversation stays open. Job fields let repeated calls cancel
 * or guard earlier work; sign-out and account deletion cancel the turn, poll and activity jobs and
 * replace the state with a fresh UiState.
 */
package com.veltenex.mira.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltenex.mira.BuildConfig
import com.veltenex.mira.MiraApp
import com.veltenex.mira.data.ApiError
import com.veltenex.mira.data.Conversation
import com.veltenex.mira.data.Mail
import com.veltenex.mira.data.newer
import com.veltenex.mira.voice.MicError
import com.veltenex.mira.voice.Recorder
import com.veltenex.mira.voice.Wav
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private const val MIN_SPOKEN = 12800

class MiraViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * store and api come from casting the Application to MiraApp, so any other Application class
     * fails here with ClassCastException.
     */
    private val store = (app as MiraApp).store
    internal val api = (app as MiraApp).api
    /**
     * The initial state already carries the stored server address, before any sign-in.
     */
    internal val _ui = MutableStateFlow(UiState(server = store.server))
    val ui: StateFlow<UiState>

    private var turn: Job? = null        // 这轮跑着的那一发：stop 按钮靠它
    private var watching: Job? = null    // 动态面板的轮询：开关靠它
    private var poll: Job? = null        // 登录后的定时巡检
    /**
     * Lets loadInbox cancel the previous search so only the latest query's result is stored.
     */
    private var inboxJob: Job? = null
    private var holding: Job? = null     // 按住收音的那一发
    private var heard: ByteArray? = null // 刚录下的声音，等松手后转写
    /**
     * Each send takes two numbers, one in send for the user bubble and one in runTurn for streamed
     * items, so keys never collide: the first send yields live-0-user and then live-1 items.
     */
    private var seq = 0                  // 本地临时条目的编号

    init {
        ui = _ui.asStateFlow()
        checkUpdate()   // 不用登录也查：没网就安静算了，绝不挡住用户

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
        viewModelScope.launch {
            // starting turns false whatever resume returns, which releases openFromCall's wait
            // loop; a null user skips afterSignIn.
            val me = api.resume()
            _ui.update { it.copy(starting = false, user = me) }
            if (me != null) afterSignIn()
        }
    }

    private val recorder = Recorder()

    fun clearError() = _ui.update { it.copy(error = null) }
    fun showError(text: String) = _ui.update { it.copy(error = text) }
    fun clearNotice() = _ui.update { it.copy(notice = null) }
    fun notify(text: String) = _ui.update { it.copy(notice = text) }

    fun signIn(server: String, email: String, password: String, reg: Registration?) {
        // Validation happens before anything changes, so blank input leaves server and busy
        // untouched.
        if (email.isBlank() || password.isBlank()) {
            _ui.update { it.copy(error = "请填写邮箱和密码") }; return
        }
        // 地址空着就用上次能用的那个
        store.server = server.ifBlank { store.server }
        // busy stays true until the call ends, which blocks send, newConv and the poll's refresh.
        _ui.update { it.copy(server = store.server, busy = true) }
        // A null reg means login; otherwise the same credentials plus reg go to register.
        viewModelScope.launch { signIn(reg, email, password) }
    }

    /** 首次登录：把临时密码换成自己的密码，成了就接着进主界面。 */
    fun firstLogin(password: String) {
        _ui.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { api.firstLogin(password) }
                .onSuccess { me ->
                    _ui.update { it.copy(user = me, busy = false, notice = "密码设好了") }
                    // The user returned here is stored first, so afterSignIn checks its
                    // must_change_password flag.
                    afterSignIn()
                }
                .onFailure { t -> _ui.update { it.copy(busy = false, error = t.message) } }
        }
    }

    fun signOut() {
        // Jobs are cancelled before logout so no loop or stream can write the old user's data
        // after the reset.
        turn?.cancel(); poll?.cancel(); watching?.cancel()
        viewModelScope.launch {
            api.logout()
            // 整个状态从头起：上个人的数据不许漏给下一个登录的人
            _ui.update { UiState(starting = false, server = store.server) }
        }
    }

    /** 自己改密码：成了先回调 done，再提示一句。 */
    fun changePassword(old: String, new: String, done: () -> Unit): Job =
        viewModelScope.launch {
            runCatching { api.changePassword(old, new) }
                .onSuccess {
                    // done runs before the notice is set, and only on success.
                    done()
                    _ui.update {
                        it.copy(notice = "密码已修改，其他设备需要用新密码重新登录")
                    }
                }
                .onFailure { t -> _ui.update { it.copy(error = t.message) } }
        }

    /** 注销账号：成了就停掉所有轮询，本地状态清干净。 */
    fun deleteAccount(password: String): Job = viewModelScope.launch {
        runCatching { api.deleteAccount(password) }
            .onSuccess {
                // Jobs are stopped only after the server confirms deletion; a failure leaves the
                // session running.
                turn?.cancel(); poll?.cancel(); watching?.cancel()
                _ui.update { UiState(starting = false, server = store.server, notice = "账号已注销") }
            }
            .onFailure { t -> _ui.update { it.copy(error = t.message) } }
    }

    /**
     * Skipped while the password must change; firstLogin calls it again once that is done.
     */
    internal fun afterSignIn() {
        // 还顶着临时密码就别查房
        if (_ui.value.user?.must_change_password == true) return
        refreshList()
        // Cancelling the old loop keeps repeated sign-ins from stacking poll loops.
        poll?.cancel()
        poll = viewModelScope.launch {
            while (isActive) {
                // The wait comes first because refreshList has just been started above.
                delay(20_000)
                // 这轮正忙着就别刷新
                if (_ui.value.busy) continue
                // refreshList is launched, not joined, so the checks below read whatever list is
                // in state at that moment.
                refreshList()
                val open = _ui.value.open
                if (open != null) {
                    val listed = _ui.value.convs.firstOrNull { it.id == open.id }
                    // 开着的报告对话有了新未读：整个重开一次
                    if (listed != null && listed.isReports && listed.unread > 0) {
                        // openConv keeps the current items for the same id and reloads; continue
                        // skips the pending-card check this round.
                        openConv(open)
                        continue
                    }
                }
                // 还挂着待审批的卡：重拉一次看状态变没变
                if (_ui.value.items.any { it is Item.Card && it.status == "pending" }) refreshOpen()
            }
        }
    }

    /**
     * The two calls run one after the other; a failed setup check does not stop the list request.
     */
    fun refreshList(): Job = viewModelScope.launch {
        // 就绪状态和列表各管各的：一个失败不挡另一个
        runCatching { api.setupReady() }
            .onSuccess { ready -> _ui.update { it.copy(setupReady = ready) } }
        runCatching { api.conversations() }
            .onSuccess { list -> _ui.update { it.copy(convs = sortConvs(list)) } }
            .onFailure {
                // A 401 from the list ends the session; any other failure is only shown.
                if (it is ApiError && it.status == 401) signOut()
                else _ui.update { s -> s.copy(error = it.message) }
            }
    }

    /** 开一个对话；重开同一个对话时沿用已有的消息和动态。 */
    fun openConv(c: Conversation) {
        // Reopening the same id keeps items and activity visible while reloading; a different id
        // clears both. busy holds until the messages arrive.
        _ui.update { s ->
            s.copy(
                open = c,
                items = if (s.open?.id == c.id) s.items else emptyList(),
                busy = true, activity = if (s.open?.id == c.id) s.activity else null,
                page = Page.Chat
            )
        }
        viewModelScope.launch {
            runCatching { api.messages(c.id) }.onSuccess { rows ->
                _ui.update { it.copy(items = fromRows(rows), busy = false) }
                // 报告对话看过就算已读：列表跟着刷新
                if (c.isReports) refreshList()
            }.onFailure { _ui.update { s -> s.copy(error = it.message, busy = false) } }
        }
    }

    /** 新开一个空对话：等第一句真送出去才在服务器上建出来。 */
    fun newConv() {
        if (_ui.value.busy) return  // 这轮还在跑就别换
        _ui.update {
            // With open null, the next send creates a new conversation on the server.
            it.copy(open = null, items = emptyList(), busy = false, activity = null, page = Page.Chat)
        }
    }

    /** 送出去：本地立刻出泡，应答从流里一条条推来。 */
    fun send(text: String) {
        val t = text.trim()
        // Blank text or a running load is ignored; the trimmed text is what gets sent.
        if (t.isEmpty() || _ui.value.busy) return
        val k = seq++
        // 本地先出自己的泡
        _ui.update { it.copy(items = it.items + Item.User("live-$k-user", t), thinking = true) }
        // Stored in turn so stop() can cancel the whole send, creation step included.
        turn = viewModelScope.launch {
            // 新开的房间第一回送才建出来
            val c = _ui.value.open ?: runCatching { api.newConversation() }
                .onFailure { e ->
                    _ui.update {
                        // As in runTurn, a stop() during creation is not shown as a problem item.
                        it.copy(
                            items = if (e is CancellationException) it.items else it.items + Item.Problem("live-$k-err", e.message ?: "出错了"),
                            thinking = false
                        )
                    }
                }.getOrNull().also {
                    // Leaving the coroutine on null here means the !! below only ever sees a
                    // created conversation.
                    it ?: return@launch
                    // 建出来当场进列表
                    _ui.update { s -> s.copy(convs = sortConvs(listOf(it) + s.convs), open = it) }
                }!!
            // afterCard is false for typed messages; decide passes true.
            runTurn(c, t, false)
        }
    }

    /** 发一句，把流里来的事件累加到这一轮里。不是当前看的对话就不改界面。 */
    private suspend fun runTurn(c: Conversation, text: String, afterCard: Boolean) {
        // n numbers events within this turn, so each apply gets its index under the live-k prefix.
        val k = seq++
        var n = 0
        try {
            // Events keep being collected even after the user switches conversations; only the
            // screen writes stop.
            api.send(c.id, text, afterCard).collect { ev ->
                // 只改当前看着的对话
                _ui.update { s ->
                    if (s.open?.id == c.id)
                        // The open check runs inside update against the latest state, so a switch
                        // mid-stream takes effect on the next event.
                        s.copy(items = s.items.apply(ev, n++, "live-$k"))
                    else s
                }
            }
        } catch (e: Exception) {
            // Cancellation from stop() is not shown as a problem item.
            if (e !is CancellationException)
                _ui.update { s ->
                    if (s.open?.id == c.id) s.copy(
                        items = s.items + Item.Problem("live-$k-err", e.message ?: "出错了")
                    ) else s
                }
        } finally {
            // 收场：收掉还在想的泡
            _ui.update { s ->
                s.copy(items = if (s.open?.id == c.id) s.items.endThinking() else s.items,
                    thinking = false)
            }
            // c.title is the title from when the turn started, so a conversation created by send
            // still has the placeholder here and the list is reloaded to pick up its new title.
            if (c.title == "新对话") refreshList()   // 新对话这时有了标题，列表跟着刷新
        }
    }

    /** 停掉这一轮。 */
    fun stop() { turn?.cancel() }

    /** 对待办卡点同意/不同意，接着让这轮对话继续。 */
    fun decide(card: Item.Card, ok: Boolean, edited: JsonObject = JsonObject(emptyMap())): Job =
        viewModelScope.launch {
            // Without an open conversation nothing is sent, not even the decision.
            val c = _ui.value.open ?: return@launch
            // The turn resumes only after the server records the decision, sending the agree or
            // disagree text with afterCard true.
            runCatching { if (ok) api.confirm(card.actionId, edited) else api.cancel(card.actionId) }
                .onSuccess { runTurn(c, if (ok) "同意" else "不同意", true) }
                .onFailure { e -> _ui.update { it.copy(error = e.message) } }
        }

    fun refreshOpen(): Job = viewModelScope.launch {
        val open = _ui.value.open ?: return@launch
        if (_ui.value.busy) return@launch   // 正忙着就别拿服务器上的旧数据盖回来
        // Failures are silent; the poll tries again next round.
        val rows = runCatching { api.messages(open.id) }.getOrNull() ?: return@launch
        val fresh = fromRows(rows)
        _ui.update {
            // Rechecked inside update because the user may have switched conversations or started
            // a turn during the fetch; equal lists leave state alone.
            if (it.open?.id == open.id && !it.busy && it.items != fresh) it.copy(items = fresh) else it
        }
    }

    /** 开屏查新：失败就算了，不挡用户。 */
    private fun checkUpdate() = viewModelScope.launch {
        // Any failure or empty reply just ends the check.
        val v = runCatching { api.appVersion() }.getOrNull() ?: return@launch
        val url = v.url.ifBlank { v.page }   // url 空着就用 page
        // The prompt appears only when there is a link and newer reports latest as newer than
        // this build's version.
        if (url.isBlank() || !newer(v.latest, BuildConfig.VERSION_NAME)) return@launch
        _ui.update {
            it.copy(
                update = UpdateInfo(
                    v.latest,
                    v.notes.lines().filter(String::isNotBlank),
                    url,
                    must = newer(v.min, BuildConfig.VERSION_NAME)
                )
            )
        }
    }

    /** 关掉升级提示；必须更新的关不掉。 */
    fun dismissUpdate() = _ui.update { u -> u.copy(update = u.update.takeIf { it?.must == true }) }

    // region 刷卡
    private fun putDeck(taskId: String, f: (DeckUi) -> DeckUi) =
        _ui.update { s -> s.copy(decks = s.decks + (taskId to f(s.decks[taskId] ?: DeckUi()))) }

    fun loadDeck(taskId: String) {
        val now = _ui.value.decks[taskId]
        // An existing deck is reloaded only while its loading flag is set and no call is running;
        // a failed load sets loading false and is not retried here.
        if (now != null && (!now.loading || now.busy)) return   // 已经加载过或正忙就别重来
        // busy is set before launching, so rapid repeat calls stop at the check above.
        putDeck(taskId) { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { api.deck(taskId) }.onSuccess { d -> putDeck(taskId) { it.loaded(d).copy(busy = false) } }
                .onFailure { putDeck(taskId) { u -> u.copy(loading = false, busy = false, message = it.message ?: "加载不了这批客户") } }
        }
    }

    fun swipe(taskId: String, act: String) {
        val deck = _ui.value.decks[taskId] ?: return
        val top = deck.top ?: return
        // Only one swipe per deck can be in flight.
        if (deck.busy) return
        putDeck(taskId) { it.copy(message = "", busy = true) }
        viewModelScope.launch {
            // top was captured before launching, so the swipe targets the card that was on top
            // when the user acted.
            runCatching { api.swipe(top.id, act) }.onSuccess {
                putDeck(taskId) { u -> u.swiped(act).copy(busy = false) }
                // 这批刷完了但还有剩的：接着拉下一批
                val u = _ui.value.decks[taskId]
                // The next batch is fetched only when this one is empty and left says more remain;
                // a failed fetch is ignored.
                if (u != null && u.cards.isEmpty() && u.left > 0)
                    runCatching { api.deck(taskId) }
                        .onSuccess { d -> putDeck(taskId) { x -> x.copy(cards = d.cards, left = d.left) } }
            }.onFailure { putDeck(taskId) { u -> u.copy(busy = false, message = it.message ?: "没记上，再试一次") } }
        }
    }

    /** 牌堆回退：撤销最近刷过的一张。 */
    fun undoSwipe(taskId: String) {
        val deck = _ui.value.decks[taskId] ?: return
        // done is a list of pairs whose first element is the card; only the last one can be
        // undone.
        val last = deck.done.lastOrNull() ?: return
        val card = last.first
        if (deck.busy) return
        putDeck(taskId) { it.copy(busy = true) }
        viewModelScope.launch {
            // Undo goes through the swipe endpoint with the act "undo".
            runCatching { api.swipe(card.id, "undo") }
                .onSuccess { putDeck(taskId) { u -> u.undone().copy(busy = false) } }
                .onFailure { putDeck(taskId) { u -> u.copy(busy = false, message = it.message ?: "撤销没成功") } }
        }
    }
    // endregion

    // region 动态面板：开着就轮询，关了就停
    fun watchActivity(on: Boolean) {
        // Cancelling first means switching on twice never runs two loops.
        watching?.cancel()
        if (!on) return
        watching = viewModelScope.launch {
            while (isActive) {
                // Loads at once, then every 8 seconds until cancelled or turned off.
                loadActivity(); delay(8_000)
            }
        }
    }

    private suspend fun loadActivity() {
        // With no open conversation, the panel is cleared.
        val open = _ui.value.open ?: run { _ui.update { it.copy(activity = null) }; return }
        // A failed call keeps the last activity shown.
        val a = runCatching { api.activity(open.id) }.getOrNull() ?: return
        // Dropped if the user changed conversations during the call.
        _ui.update { s -> if (s.open?.id == open.id) s.copy(activity = a) else s }
    }

    /** pause 暂停 / resume 恢复 / stop 停止 */
    fun controlTask(id: String, action: String): Job = viewModelScope.launch {
        // Actions other than the three mapped get a null notice, which clears any notice shown.
        runCatching { api.controlTask(id, action) }
            .onSuccess {
                _ui.update {
                    it.copy(
                        notice = mapOf(
                            "pause" to "任务已暂停",
                            "resume" to "任务已恢复，马上继续",
                            "stop" to "任务已停止"
                        )[action]
                    )
                }
            }
            .onFailure { e -> _ui.update { it.copy(error = e.message) } }
        // Runs after success or failure, so the panel shows the server's real state.
        loadActivity()   // 刷一次看新状态
    }

    /** 开关营销任务的自动发送 */
    fun toggleMarketing(id: String, enabled: Boolean): Job = viewModelScope.launch {
        // Read before the call; if the task isn't in the current activity, the notice falls back
        // to 9 and 18.
        val m = _ui.value.activity?.marketing?.firstOrNull { it.id == id }
        runCatching { api.toggleMarketing(id, enabled) }
            .onSuccess {
                _ui.update {
                    it.copy(
                        notice = if (enabled) "已开启：每天 ${m?.hour_from ?: 9}:00–${m?.hour_to ?: 18}:00（按收件人当地时间）自动发送" else "已关闭自动发送"
                    )
                }
            }
            .onFailure { e -> _ui.update { it.copy(error = e.message) } }
        // Reloads the panel whether the toggle succeeded or not.
        loadActivity()
    }
    // endregion

    // region 翻页：点 tab 切

    fun show(page: Page) {
        // Changing tabs always closes any open customer or mail detail.
        _ui.update { it.copy(page = page, customer = null, mail = null) }
        when (page) {
            // Each tab reloads with its remembered days or query.
            Page.Mail -> loadStats(_ui.value.statsDays)
            Page.Inbox -> loadInbox(_ui.value.inboxQuery)
            Page.Pool -> searchPool(_ui.value.poolQuery)
            Page.Chat -> {} // 对话由 openConv/newConv 自己开
        }
    }

    // -- 客户池，手动翻，不过 AI --

    private var poolJob: Job? = null

    fun searchPool(q: String, debounce: Boolean = false) {
        // The query is stored at once so the field keeps the typed text even if the search is
        // cancelled.
        _ui.update { it.copy(poolQuery = q) }
        // Cancelling the previous search keeps an older, slower result from overwriting a newer
        // one.
        poolJob?.cancel()
        poolJob = viewModelScope.launch { searchPool(debounce, q) }
    }

    fun openCustomer(id: String?) {
        // null only closes the detail and makes no call.
        if (id == null) {
            _ui.update { it.copy(customer = null) }; return
        }
        viewModelScope.launch {
            runCatching { api.customer(id) }
                .onSuccess { c -> _ui.update { it.copy(customer = c) } }
                .onFailure { e -> _ui.update { it.copy(error = e.message) } }
        }
    }

    // -- 邮件统计：直接问服务器 --

    fun loadStats(days: Int) {
        // The same days keep the old stats while reloading; new days clear them.
        _ui.update { s -> s.copy(statsDays = days, stats = if (s.statsDays == days) s.stats else null) }
        viewModelScope.launch {
            runCatching { api.mailStats(days) }
                .onSuccess { stats -> _ui.update { s -> if (s.statsDays == days) s.copy(stats = stats) else s } }
                .onFailure { e -> _ui.update { it.copy(error = e.message) } }
        }
    }

    // -- 收件箱，手动翻，不过 AI --

    fun loadInbox(q: String, debounce: Boolean = false) {
        _ui.update { it.copy(inboxQuery = q) }
        inboxJob?.cancel()
        // Same cancel-and-debounce scheme as searchPool.
        inboxJob = viewModelScope.launch { loadInbox(debounce, q) }
    }

    fun openMail(id: String?) {
        if (id == null) {
            _ui.update { it.copy(mail = null) }; return
        }
        viewModelScope.launch {
            runCatching { api.mail(id) }
                .onSuccess { m ->
                    // 原子更新：新邮件抵达可能在服务器调用期间交错
                    _ui.update { s ->
                        s.copy(
                            inbox = s.inbox?.copy(
                                emails = s.inbox.emails.map {
                                    // Only the opened message is marked read in the local inbox
                                    // list.
                                    if (it.id == id) it.copy(is_read = true) else it
                                }
                            ), mail = m
                        )
                    }
                    // 还没读过的，服务器上也标成已读；标不上不要紧
                    if (!m.is_read) runCatching { api.markRead(id) }
                }.onFailure { e -> _ui.update { it.copy(error = e.message) } }
        }
    }

    /** 收件箱里让 AI 帮忙回这封信：开个新对话直接发出去。 */
    fun draftReply(m: Mail) {
        if (_ui.value.busy) return
        // newConv clears open, so the send below creates a new conversation for the reply.
        newConv()
        send("帮我回复这封邮件（收件箱 id：${m.id}）：${m.who} 的「${m.subject.ifBlank { "（无主题）" }}」")
    }
    // endregion

    // region 按住说话：松手转写，文字交给调用方

    /** 手指落下：立刻开始录音，音量实时写进 mic。 */
    fun startHold() {
        // Ignored while a recording is still running or a dictation is still being processed.
        if (holding?.isActive == true || _ui.value.hearing) return
        // Clears any recording left from an earlier press.
        heard = null
        _ui.update { it.copy(mic = 0f) }   // 从零音量起步
        holding = viewModelScope.launch {
            // Levels apply only while mic is non-null, so callbacks after the finally block sets
            // null cannot bring the meter back; held's result becomes heard.
            try { heard = recorder.held { lvl -> _ui.update { s -> if (s.mic != null) s.copy(mic = lvl) else s } } }
            catch (e: MicError) { _ui.update { it.copy(error = e.message) } }
            finally { _ui.update { it.copy(mic = null) } }   // 收音结束
        }
    }

    /** 松手：把录音转写成文字交给 into。cancel=录音整个扔掉 */
    fun endHold(cancel: Boolean, into: (String) -> Unit) {
        // Stopping comes before the holding check, so the recorder stops even when there is
        // nothing to transcribe.
        recorder.stopNow()   // 立刻停录
        val r = holding ?: return
        holding = null   // 好让下一次按住马上能开始
        viewModelScope.launch {
            // Waiting for the recording job ensures heard holds its final result before it is
            // read.
            r.join()
            val got = heard; heard = null

            // A cancel or a failed recording discards the audio without calling the server.
            if (cancel || got == null) return@launch
            _ui.update { it.copy(hearing = true) }
            // The handlers run from most specific to most general; hearing is cleared in every
            // case.
            try { into(api.listen(Wav.of(got))) }
            catch (e: MicError) { _ui.update { it.copy(error = e.message) } }
            catch (e: ApiError) { _ui.update { it.copy(error = "听写坏在服务器上了：${e.message}") } }
            catch (e: Exception) { _ui.update { it.copy(error = "听写没传到——网断过：${e.message}") } }
            catch (e: Throwable) { _ui.update { it.copy(error = "听写脱轨：${e.message ?: e::class.java.simpleName}") } }
            finally { _ui.update { it.copy(hearing = false) } }
        }
    }
    // endregion

    // region 接电话前的权限提示：null 不显卡

    private var setupDismissed = false
    fun callSetupChanged(missing: String?) {
        // After a dismissal every later change is ignored and the card stays hidden.
        _ui.update { it.copy(callSetup = if (setupDismissed) null else missing) }
    }

    /** 用户关掉了提示：以后不再显示这张卡 */
    fun dismissCallSetup() {
        // The flag lives only in this view model, so a new instance shows the card again.
        setupDismissed = true
        _ui.update { it.copy(callSetup = null) }
    }
    // endregion

    /** 按 id 去重后排序 */
    private fun sortConvs(list: List<Conversation>): List<Conversation> =
        list.distinctBy { it.id }.sortedWith(compareByDescending<Conversation> { it.isReports }.thenByDescending { it.updated_at })

    /** 从来电界面跳进来：打开指定对话，"reports" 表示报告对话 */
    fun openFromCall(convId: String): Job = viewModelScope.launch {
        // 等启动时的登录恢复完
        while (_ui.value.starting) delay(100)

        // Reached only once startup has finished; with no user there is nothing to open.
        if (_ui.value.user == null) return@launch
        // The list is fetched only if none is loaded; a failure leaves it empty and the lookup
        // below ends the call.
        if (_ui.value.convs.isEmpty()) runCatching { api.conversations() }
            .onSuccess { list -> _ui.update { it.copy(convs = sortConvs(list)) } }
        // "reports" matches the first report conversation, and sortConvs puts report conversations
        // first.
        val c = _ui.value.convs.firstOrNull { if (convId == "reports") it.isReports else it.id == convId }
            ?: return@launch
        openConv(c)
    }
}

/**
 * Logs in, or registers when reg is non-null, and stores the user or the error in UI state.
 */
internal suspend fun MiraViewModel.signIn(reg: Registration?, email: String, password: String) {
    try {
        val u = if (reg == null) api.login(email, password)
        else api.register(email, password, reg.company, reg.name)
        _ui.update { it.copy(user = u, busy = false) }
        // This runs only after the user has been stored.
        afterSignIn()
    } catch (e: ApiError) {
        // Only ApiError is caught here; busy is cleared and the error message becomes error.
        _ui.update { it.copy(busy = false, error = e.message) }
    }
}

/**
 * Loads inbox results for a query into UI state, optionally after a 300 ms pause.
 */
internal suspend fun MiraViewModel.loadInbox(debounce: Boolean, q: String) {
    if (debounce) delay(300)
    // Results are kept only if inboxQuery still equals q; failures set error, but a newer query's
    // cancel ends the job quietly.
    runCatching { api.inbox(q) }
        .onSuccess { r -> _ui.update { if (it.inboxQuery == q) it.copy(inbox = r) else it } }
        .onFailure { e -> if (e !is CancellationException) _ui.update { it.copy(error = e.message) } }
}

/**
 * Searches customers for a query into UI state, optionally after a 300 ms delay.
 */
internal suspend fun MiraViewModel.searchPool(debounce: Boolean, q: String) {
    if (debounce) delay(300)
    // Results are kept only if poolQuery still equals q; failures set error, but a newer query's
    // cancel ends the job quietly.
    runCatching { api.customers(q) }
        .onSuccess { r -> _ui.update { if (it.poolQuery == q) it.copy(pool = r) else it } }
        .onFailure { e -> if (e !is CancellationException) _ui.update { it.copy(error = e.message) } }
}
