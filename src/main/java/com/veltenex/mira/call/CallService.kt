/*
 * Runs as a long-lived foreground service that polls a backend for incoming voice calls and pushed
 * reports, rings for a call, and after the user answers alternates between playing Mira's queued
 * speech and recording the user's reply. onStartCommand starts two coroutine loops. waitForCalls
 * suspends inside ring until end completes the `ended` deferred, so it handles one call at a time.
 * waitForReports sends each new notice either to the in-app flow or to a system notification. Call
 * state lives in Calls, which answer, replay, tapMic, micAnswered and the conversation loop all
 * read and update, while end tears down ringing, recording, speech, audio focus and the proximity
 * lock and swaps back to the idle notification. All coroutines share one main-thread scope that
 * onDestroy cancels.
 */
package com.veltenex.mira.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.veltenex.mira.MainActivity
import com.veltenex.mira.MiraApp
import com.veltenex.mira.R
import com.veltenex.mira.data.ApiError
import com.veltenex.mira.data.PhoneNotice
import com.veltenex.mira.data.VoiceCall
import com.veltenex.mira.voice.MicError
import com.veltenex.mira.voice.Recorder
import com.veltenex.mira.voice.SentenceFeed
import com.veltenex.mira.voice.Speaker
import com.veltenex.mira.voice.Wav
import kotlin.jvm.internal.Ref
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** 常驻前台服务：悬着一条在线通知，轮询来电与汇报；来电时响铃，接听后进行语音对话。 */
class CallService : Service() {

    /**
     * SupervisorJob keeps one failing child (a poll loop, a call turn) from cancelling its
     * siblings; Main.immediate runs every Calls update and speaker call on the main thread,
     * without a redispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val api by lazy { (application as MiraApp).api }
    /**
     * Lazy, so application and api are first touched after onCreate; the service's own scope is
     * shared with the speaker, and each text is turned into audio through api.speak.
     */
    private val speaker by lazy { Speaker(this, scope, { text -> api.speak(text) }) { } }
    private val recorder = Recorder()
    private var ring: MediaPlayer? = null
    private var timer: Job? = null
    private var loop: Job? = null
    private var reports: Job? = null
    private var convo: Job? = null
    /**
     * Completed by end(); ring awaits it, which holds the waitForCalls loop until the current call
     * has finished.
     */
    private var ended: CompletableDeferred<Unit>? = null
    private var focus: AudioFocusRequest? = null
    /**
     * Held only while a call is in the Talking phase: holdAudio acquires it and releaseAudio drops
     * it.
     */
    private var proximity: PowerManager.WakeLock? = null   // 贴脸熄屏，免误触

    private val mira by lazy { Person.Builder().setName("Mira").setImportant(true).build() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        channels(this)
        // 一上线就悬着在线通知。
        show(idle(), IDLE_ID)
        // Published through Calls.service; onDestroy sets it back to null.
        Calls.service = this
        // 正在播的句序号同步到通话状态。
        scope.launch { speaker.speaking.collect(SaidCollector) }
    }

    /**
     * Can run many times, once per start request, so the isActive guards stop repeated starts from
     * spawning duplicate poll loops; START_STICKY asks the system to recreate the service if it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 常轮：等 Mira 来打电话；已有一条在跑就不再起第二条。
        if (loop?.isActive != true) loop = scope.launch { waitForCalls() }
        // 常轮：等 Mira 推来汇报。
        if (reports?.isActive != true) reports = scope.launch { waitForReports() }
        return START_STICKY
    }

    override fun onDestroy() {
        Calls.service = null
        stopRing()
        speaker.stop()
        releaseAudio()
        val live = Calls.now.value
        // A call still ringing or talking is cleared to null so no stale live call outlives the
        // service; an already Ended state is left as it is.
        if (live != null && live.phase != Calls.Phase.Ended) Calls.set(null)
        // Cancels both poll loops plus any ring timer or conversation job, since all were launched
        // in this scope.
        scope.cancel()
        super.onDestroy()
    }

    // ── 等来电 ───────────────────────────────────────────────────────────
    private suspend fun waitForCalls() {
        // Backoff after errors: 2 s, 4, 8, 16, 32, then capped at 60 s; any successful poll resets
        // it to 2 s, and a null result goes straight back into nextCall with no delay.
        var gap = 2_000L
        while (scope.isActive) {
            val call = try {
                api.nextCall().also { gap = 2_000L }
            } catch (e: IOException) {
                // 401 stops the whole service; every other error, a dropped connection too, waits
                // out the current gap and retries.
                if ((e as? ApiError)?.status == 401) { stopSelf(); return } else { delay(gap); gap = (gap * 2).coerceAtMost(60_000L); continue }
            }
            if (call != null) ring(call)
        }
    }

    // ── 等 Mira 递汇报 ───────────────────────────────────────────────────
    /** Mira 推过来的汇报，在常驻 Service 里收。
     *  App 在前台就只发事件由 UI 展示；不在前台才走系统通知。 */
    private suspend fun waitForReports() {
        val app = application as MiraApp
        var gap = 2_000L
        // The first successful fetch only records the cursor, so reports that piled up before the
        // service started are never shown.
        var cursor = -1                              // 首拉只定游标，不补刷积着的旧汇报
        while (scope.isActive) {
            val box = try { api.notices(cursor).also { gap = 2_000L } }
                      catch (e: IOException) { if ((e as? ApiError)?.status == 401) return else { delay(gap); gap = (gap * 2).coerceAtMost(60_000L); continue } }
            val priming = cursor < 0
            cursor = box.cursor
            // The priming pass drops whatever notices came with it; from the next pass on, every
            // notice is delivered.
            if (priming) continue
            for (n in box.notices) {
                // Notification id is REPORT_ID + seq % 500, e.g. seq 1234 → 1234, and seq 1734
                // reuses id 1234, replacing the older report.
                if (app.foreground) app.reports.tryEmit(n) else nm().notify(REPORT_ID + (n.seq % 500), report(n))
            }
        }
    }

    // ── 响铃 ─────────────────────────────────────────────────────────────
    private suspend fun ring(c: VoiceCall) {
        // 把脚本切成句，作为屏上字幕与口播的同一份文本。
        val lines = SentenceFeed().finish(c.script).map { Calls.Line(it) }

        // A fresh deferred for every call; end completes whichever one is current.
        val done = CompletableDeferred<Unit>()
        ended = done
        Calls.set(Calls.Live(call = c, lines = lines))

        // 先把整段排入口播队列并暂停，接听后再放。
        speaker.stop(); speaker.hold()
        // Utterance ids are line indexes as strings; the speaking collector in onCreate turns them
        // back with toIntOrNull, giving -1 for any non-numeric id.
        lines.forEachIndexed { i, l -> speaker.say("$i", l.text) }

        show(incoming(c), CALL_ID)
        startRing()

        // 响铃 45 秒无人接听 → 视作未接。
        timer = scope.launch { delay(RING_MS); if (Calls.now.value?.phase == Calls.Phase.Ringing) end("missed") }
        // Suspends waitForCalls until end completes `done`.
        done.await()
    }

    // ── 接听 ─────────────────────────────────────────────────────────────
    fun answer() {
        // Acts only while Ringing, so a second tap, or a tap after the missed timer has fired,
        // does nothing.
        val live = Calls.now.value ?: return
        if (live.phase != Calls.Phase.Ringing) return
        // The timer is cancelled first so it cannot call end("missed") while the call is being
        // answered.
        timer?.cancel(); stopRing()
        Calls.update { it.copy(phase = Calls.Phase.Talking, turn = Calls.Turn.Speaking) }
        show(talking(live.call), CALL_ID)
        // Taken only now, so ringing plays without holding speech focus or the proximity lock.
        holdAudio()

        convo = scope.launch {
            // 告诉后端已接听；失败就当没拿到回应。
            val move = try { api.moveCall(live.call.id, "answered") } catch (c: CancellationException) { throw c } catch (_: Exception) { null }
            if (move?.no_credits == true) {
                // 没有额度：只播后端给的那句，播完挂断。
                speaker.stop()
                Calls.update { it.copy(lines = listOf(Calls.Line(move.say)), said = -1) }
                speaker.say("0", move.say)
                speaker.awaitIdle(); end("done"); return@launch
            }
            // With no backend answer the held opening script still plays, with a hint shown.
            if (move == null) Calls.update { it.copy(note = "网络不太好，Mira 先把要说的读给你") }
            speaker.release()              // 排队里的开场白现在播
            afterSpeaking()
        }
    }

    /** 重放 Mira 在用户上一句之后说的话。 */
    fun replay() {
        val live = Calls.now.value ?: return
        if (live.phase != Calls.Phase.Talking) return
        timer?.cancel(); convo?.cancel(); speaker.stop()
        // Example: lines [M0, M1, U2, M3, M4] give lastMine = 2 and reheard = M3, M4; with no user
        // line, lastMine is -1 and every line is replayed.
        val lastMine = live.lines.indexOfLast { it.mine }
        val reheard = live.lines.withIndex().drop(lastMine + 1).filter { !it.value.mine }
        if (reheard.isEmpty()) {
            startListening()                            // 用户说完后 Mira 还没开口——直接听
        } else {
            Calls.update { it.copy(turn = Calls.Turn.Speaking, note = "") }
            // Original indexes are reused as ids so the speaking highlight lands on the replayed
            // lines.
            reheard.forEach { (i, l) -> speaker.say("$i", l.text) }
            convo = scope.launch { afterSpeaking() }    // 放完回到听
        }
    }

    /** 点麦：在听就结束本句；否则停口播、轮到用户说话。 */
    fun tapMic() {
        val live = Calls.now.value ?: return
        if (live.phase != Calls.Phase.Talking) return
        when (live.turn) {
            Calls.Turn.Hearing, Calls.Turn.Listening -> recorder.stopNow()   // 在听就结束本句
            Calls.Turn.NoMic -> {}                                           // 没有麦克风权限，不动
            else -> { speaker.stop(); startListening() }                     // 安静/Mira在说 → 现在轮到我说话
        }
    }

    /** UI 报来权限结果。granted→重新开麦；denied→标成无麦。 */
    fun micAnswered(granted: Boolean) {
        val live = Calls.now.value ?: return
        if (live.phase != Calls.Phase.Talking) return
        // Only Listening or Idle turns become NoMic; a Speaking or Thinking turn is left to
        // finish.
        if (!granted) { Calls.update { if (it.turn == Calls.Turn.Listening || it.turn == Calls.Turn.Idle) it.copy(turn = Calls.Turn.NoMic) else it }; return }
        // Re-posting lets show recheck micOk, so on API 34+ the microphone foreground type is
        // added now.
        show(talking(live.call), CALL_ID)        // 既已有麦，就带上麦克风前台类型
        if (live.turn == Calls.Turn.NoMic) startListening()
    }

    /** 开始听用户说话。 */
    private fun startListening() { timer?.cancel(); convo?.cancel(); convo = scope.launch { conversation() } }

    /**
     * Checked at every use, since the permission can change mid-call.
     */
    private fun micOk() = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** Mira 说完 → 轮到用户。 */
    private suspend fun afterSpeaking() { speaker.awaitIdle(); Calls.update { it.copy(said = it.lines.size - 1) }; conversation() }

    /** 常开对话：听一段 → 转写 → 回复 → 回到听。 */
    private suspend fun conversation() {
        // The call id is read once; later turns reuse it even after Calls changes.
        val cid = Calls.now.value?.call?.id ?: return
        // silent counts empty clips and blank transcripts and resets only after a usable
        // transcript; failures counts network errors (status 0) and resets after any successful
        // listen.
        var silent = 0; var failures = 0
        while (true) {
            // Without the permission, NoMic waits NO_MIC_IDLE_MS (90 s) before ending;
            // micAnswered(true) restarts listening through startListening, which cancels that
            // timer.
            if (!micOk()) { Calls.update { it.copy(turn = Calls.Turn.NoMic, level = 0f) }; idleHangUp(NO_MIC_IDLE_MS); return }
            Calls.update { it.copy(turn = Calls.Turn.Listening, level = 0f) }
            val clip = try {
                // The callback streams the input level and switches the turn between Hearing
                // (speech detected) and Listening.
                recorder.utterance { level, active -> Calls.update { it.copy(level = level, turn = if (active) Calls.Turn.Hearing else Calls.Turn.Listening) } }
            } catch (e: MicError) {
                // 麦克风出错：不循环，提示后等一会儿挂回待机。
                Calls.update { it.copy(turn = Calls.Turn.Idle, level = 0f, note = e.message + "，点一下再试") }
                idleHangUp(); return
            }
            Calls.update { it.copy(level = 0f, note = "") }
            // MIN_PCM is 16000 × 2 × 300 / 1000 = 9600 bytes, i.e. 300 ms at 32000 bytes per
            // second; anything shorter counts as silence.
            if (clip == null || clip.size < MIN_PCM) {
                // Two silent rounds end the call here, and blank transcripts push the same
                // counter: an empty clip followed by another empty clip reaches 2 and hangs up.
                silent++
                if (silent >= 2) {
                    say("没听到你说话，那我先挂了。有事在 App 里找我。")
                    speaker.awaitIdle(); end("done"); return
                }
                say("我在听，你直接说就行。"); speaker.awaitIdle(); continue
            }

            Calls.update { it.copy(turn = Calls.Turn.Thinking) }
            val words = try { api.listen(Wav.of(clip)) } catch (e: ApiError) {
                // 短暂断网不算数：连续两次连不上才结束通话。
                if (e.status == 0 && ++failures >= 2) {
                    Calls.update { it.copy(note = "网络连不上，通话先结束了") }
                    // The pause leaves the hint on screen before end clears the call.
                    delay(1_500); end("done"); return
                }
                when (e.status) {
                    // A network miss only shows a hint and says nothing, so the awaitIdle that
                    // follows returns without playback.
                    0 -> Calls.update { it.copy(note = "网络不太好，没传过去，再说一遍") }
                    429 -> say("说得有点快，稍等一下再说。")
                    else -> say("没听清，再说一遍？")
                }
                speaker.awaitIdle(); continue
            }
            failures = 0
            if (words.isBlank()) {
                silent++
                if (silent >= 3) {
                    say("我这边一直听不清，先挂了。你可以在 App 里打字找我。")
                    speaker.awaitIdle(); end("done"); return
                }
                say("没听清，再说一遍？"); speaker.awaitIdle(); continue
            }

            silent = 0
            Calls.update { it.copy(lines = it.lines + Calls.Line(words, mine = true)) }
            // reply only queues speech; awaitIdle waits for it to finish playing before the next
            // recording starts.
            val over = reply(cid, words)
            speaker.awaitIdle()
            // Moves the highlight to the last line once playback is done.
            Calls.update { it.copy(said = it.lines.size - 1, note = "") }
            if (over) { end("done"); return }   // 后端判定结束整通电话
        }
    }

    /** 跟 Mira 接一轮。返回 true → 结束通话。 */
    private suspend fun reply(cid: String, userSays: String): Boolean {
        val honest = "网络断了，我没收到。再说一遍？"
        val feed = SentenceFeed()
        // This local `ended` is set by the stream's end event, not the call's deferred field.
        val reply = Ref.ObjectRef<String>().apply { element = "" }; val ended = Ref.BooleanRef()
        try {
            api.callTurn(cid, userSays).collect(ReplyCollector(reply, feed, this, ended))
            // After the stream closes, feed.finish with the final text yields the remaining
            // sentences, which are queued as well.
            feed.finish(reply.element).forEach { say(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            // 409/404 = 这通电话已经结束。
            if (e.status == 409 || e.status == 404) {
                say("这通电话已经结束了。")
                // Returning true makes conversation end the call after this line has played.
                return true
            }
            // 只有网络断了（0）才用「断了」句。
            val msg = when (e.status) { 0 -> honest; 429 -> "说得有点快，稍等一下再说。"; else -> "我这边出了点问题，你再说一遍？" }
            say(msg)
        } catch (_: Exception) { say(honest) }
        return ended.element
    }

    /** 追加一句、入屏、排队播。 */
    internal fun say(text: String) {
        // Blank text is dropped before it reaches the transcript or the speaker.
        val t = text.trim(); if (t.isEmpty()) return
        var idx = -1
        // idx is captured inside the update as the new line's index, so the speech id matches its
        // position on screen.
        Calls.update { s -> idx = s.lines.size; s.copy(lines = s.lines + Calls.Line(t), turn = Calls.Turn.Speaking) }
        // idx stays -1 if the update lambda did not run, and then nothing is queued.
        if (idx >= 0) speaker.say("$idx", t)
    }

    fun end(status: String) {
        // Does nothing without a live call or once it is Ended, so a second end (timer, focus loss
        // and a user hang-up racing) is ignored.
        val live = Calls.now.value ?: return
        if (live.phase == Calls.Phase.Ended) return
        // This can cancel the very job that called end; nothing after this point suspends in that
        // job.
        timer?.cancel(); convo?.cancel()
        recorder.stopNow(); stopRing(); speaker.stop()
        releaseAudio()
        // Swapping back to IDLE_ID also cancels the CALL_ID notification through show.
        show(idle(), IDLE_ID)           // 挂了回到常驻在线，继续悬着等下一通
        if (status == "missed") nm().notify(MISSED_ID, missed(live.call))
        Calls.set(live.copy(phase = Calls.Phase.Ended))
        // Launched as a separate job so it survives the convo cancellation above; runCatching
        // swallows any failure.
        scope.launch { runCatching { api.moveCall(live.call.id, status) } }   // 把结束状态告诉后端
        // Completing last releases ring, letting waitForCalls poll for the next call.
        ended?.complete(Unit)
    }

    /** 自己挂掉一通静默/无法通话的电话，改挂回常驻待机。 */
    private fun idleHangUp(after: Long = IDLE_MS) { timer?.cancel(); timer = scope.launch { delay(after); end("done") } }

    // ── 音频焦点 / 贴脸熄屏 ─────────────────────────────────────────────
    private fun holdAudio() {
        val am = getSystemService(AudioManager::class.java)
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        // Transient gain; losing focus, permanently or transiently, ends the call instead of
        // pausing it.
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs).setOnAudioFocusChangeListener { ch -> if (ch == AudioManager.AUDIOFOCUS_LOSS || ch == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) scope.launch { end("done") } }.build()
        am.requestAudioFocus(focus!!)
        val pm = getSystemService(PowerManager::class.java)
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            // Not reference-counted, so one release frees it; the MAX_CALL_MS timeout (35 min)
            // frees it anyway if release never runs.
            proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "mira:call")
                .apply { setReferenceCounted(false); acquire(MAX_CALL_MS) }
        }
    }
    private fun releaseAudio() {
        // Both fields are cleared, so a second call does nothing.
        focus?.let { getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) }; focus = null
        proximity?.let { runCatching { if (it.isHeld) it.release() } }; proximity = null
    }

    private fun startRing() {
        // Stopping first keeps two players from ever looping at once.
        stopRing()
        // Any setup failure releases the player and leaves ring null; the vibration below still runs.
        ring = MediaPlayer().let { p -> runCatching { p.apply { setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); setDataSource(this@CallService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)); isLooping = true; prepare(); start() } }.onFailure { p.release() }.getOrNull() }
        // Pattern: 0 ms delay, 800 ms on, 800 ms off, repeating from index 0 until cancelled.
        vibrator()?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
    }
    private fun stopRing() { ring?.let { runCatching { it.stop(); it.release() } }; ring = null; vibrator()?.cancel() }
    /**
     * API 31+ gets the vibrator through VibratorManager; older versions use the deprecated
     * service.
     */
    private fun vibrator(): Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator else @Suppress("DEPRECATION") getSystemService(VIBRATOR_SERVICE) as Vibrator

    // ── 通知 ─────────────────────────────────────────────────────────────
    private fun nm() = getSystemService(NotificationManager::class.java)

    private fun show(n: Notification, id: Int) {
        // On API 34+ every foreground start must declare a type; below 34 the value 0 is passed.
        val type = if (Build.VERSION.SDK_INT >= 34) {
            // 只有通话中且有麦克风权限才带上麦克风类型；待机不带。
            val talking = id == CALL_ID && Calls.now.value?.phase == Calls.Phase.Talking && micOk()
            (if (talking) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else 0
        try {
            // Starting with a new id keeps the service in the foreground under the new
            // notification, but the old one stays posted.
            ServiceCompat.startForeground(this, id, n, type)
        } catch (_: Throwable) {
            // 带麦克风类型起不来 → 只用 SPECIAL_USE 兜底。
            ServiceCompat.startForeground(this, id, n, if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0)
        }
        // Example: show(idle(), IDLE_ID) cancels CALL_ID, and show(talking(...), CALL_ID) cancels
        // IDLE_ID.
        nm().cancel(if (id != CALL_ID) CALL_ID else IDLE_ID)   // 同 id 整体替换；不同 id 清掉旧的那条
    }

    /**
     * Request codes 0 and 1 keep the two intents distinct, so FLAG_UPDATE_CURRENT cannot merge the
     * ANSWER action into the plain one.
     */
    private fun screen(ringing: Boolean): PendingIntent = PendingIntent.getActivity(
        this, if (ringing) 1 else 0,
        Intent(this, CallActivity::class.java).setAction(if (ringing) CallActivity.ANSWER else null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Codes 2 (decline) and 3 (hang up) keep the two receiver intents distinct.
     */
    private fun action(what: String, code: Int): PendingIntent = PendingIntent.getBroadcast(
        this, code, Intent(this, CallActionReceiver::class.java).setAction(what),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Only the CallStyle answer button carries the ANSWER action; the notification body opens the
     * screen without it.
     */
    private fun incoming(c: VoiceCall): Notification = NotificationCompat.Builder(this, CALL_CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_mira).setContentTitle("Mira 来电").setContentText(c.title)
        .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(true)
        .setContentIntent(screen(ringing = false))   // 点通知本体 → 来电页（不带接听动作）
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setStyle(NotificationCompat.CallStyle.forIncomingCall(mira, action(CallActionReceiver.DECLINE, 2), screen(ringing = true)))
        .build()

    private fun talking(c: VoiceCall): Notification = NotificationCompat.Builder(this, CALL_CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_mira).setContentTitle("和 Mira 通话中").setContentText(c.title)
        .setCategory(NotificationCompat.CATEGORY_CALL).setOngoing(true)
        .setContentIntent(screen(ringing = false))
        .setSilent(true)                                 // 已接通就别每次更新再响
        .setStyle(NotificationCompat.CallStyle.forOngoingCall(mira, action(CallActionReceiver.HANG_UP, 3)))
        .build()

    /**
     * Request code 4; MISSED_ID is fixed, so a newer missed call replaces the older notification.
     */
    private fun missed(c: VoiceCall): Notification = NotificationCompat.Builder(this, MISSED_CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_mira).setContentTitle("Mira 来电未接").setContentText(c.title).setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(this, 4, MainActivity.open(this, c), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .build()

    /** 常轮收到的一条汇报。点它 → 打开对应对话。 */
    private fun report(n: PhoneNotice): Notification = NotificationCompat.Builder(this, REPORT_CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_mira).setContentTitle(n.title).setContentText(n.body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(n.body))   // 长汇报展开看整段
        .setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)          // 锁屏不露正文
        .setContentIntent(PendingIntent.getActivity(this, 100 + (n.seq % 500), MainActivity.openConv(this, n.conversation_id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .build()

    /**
     * Request code 5; report intents use 100 + seq % 500, so they stay clear of codes 0–5 for any
     * non-negative seq.
     */
    private fun idle(): Notification = NotificationCompat.Builder(this, IDLE_CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_mira).setContentTitle("Mira 在线").setContentText("客户回信、早报和任务进度会马上通知你，要紧的事 Mira 会打电话")
        .setOngoing(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_MIN)
        .setContentIntent(PendingIntent.getActivity(this, 5, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
        .build()

    companion object {
        private const val IDLE_CHANNEL = "mira_online"   // MIN：常在，不打扰
        private const val CALL_CHANNEL = "mira_call"     // HIGH：来电，锁屏可见
        private const val REPORT_CHANNEL = "mira_reports" // HIGH：汇报——正文不上锁屏
        private const val MISSED_CHANNEL = "mira_missed"
        private const val IDLE_ID = 1                    // IDLE 与 CALL 同时只悬一个
        private const val CALL_ID = 2
        private const val MISSED_ID = 3
        private const val REPORT_ID = 1000               // 汇报从此起，按 seq 取号，不与常驻通知打架
        // 9600 bytes; see the check in conversation.
        private const val MIN_PCM = 16000 * 2 * 300 / 1000  // 少于 ~300ms 当没说话
        private const val RING_MS = 45_000L
        private const val IDLE_MS = 30_000L              // 无人跟进 → 挂回常驻待机
        private const val NO_MIC_IDLE_MS = 90_000L       // 无麦时等久一点再回待机
        // Upper bound for the proximity wake lock, also applied if release is never reached.
        private const val MAX_CALL_MS = 35 * 60_000L     // 贴脸熄屏锁持有上限

        /** 注册全部通知渠道（幂等）。 */
        fun channels(context: Context) {
            // The call channel has no sound or vibration because startRing plays the ringtone and
            // vibrates itself.
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(IDLE_CHANNEL, "Mira 在线", NotificationManager.IMPORTANCE_MIN)
                .apply { description = "让 Mira 能随时给你打电话；可以在这里把它折叠起来" })
            nm.createNotificationChannel(NotificationChannel(CALL_CHANNEL, "Mira 来电", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "客户回信、早报、任务出问题时的语音来电"; setSound(null, null); enableVibration(false); lockscreenVisibility = Notification.VISIBILITY_PUBLIC })
            nm.createNotificationChannel(NotificationChannel(MISSED_CHANNEL, "未接来电", NotificationManager.IMPORTANCE_DEFAULT))
            // 汇报通道：锁屏不露正文（私密）。
            nm.createNotificationChannel(NotificationChannel(REPORT_CHANNEL, "Mira 汇报", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "客户回信、早报、找客户任务完成或停了"; lockscreenVisibility = Notification.VISIBILITY_PRIVATE })
        }

        /** 启动常驻服务。 */
        fun start(context: Context): Result<ComponentName?> = runCatching { context.startForegroundService(Intent(context, CallService::class.java)) }

        /** 停掉常驻服务。 */
        fun stop(context: Context) = context.stopService(Intent(context, CallService::class.java))

        /** 工具名 → 一句人话。 */
        internal val TOOL_NOTES = mapOf(
            "dispatch_task" to "正在交给工作对话…",
            "web_search" to "正在网上查…",
            "fetch_webpage" to "正在看网页…",
        )
    }
}
