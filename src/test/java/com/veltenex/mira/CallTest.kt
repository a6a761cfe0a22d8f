/*
 * The tests run CallService through Robolectric against the stub server and queue notices and
 * calls through the stub's queue endpoint. A notice becomes a toast in the open app and a
 * notification when the app is away, and polling recovers after a server that does not answer.
 * Calls are declined from the notification, answered with a synthetic audio source, or answered
 * without mic permission. A call without its own conversation opens the reports.
 */
package com.veltenex.mira

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.veltenex.mira.call.CallActionReceiver
import com.veltenex.mira.call.CallService
import com.veltenex.mira.call.Calls
import com.veltenex.mira.data.VoiceCall
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.robolectric.android.controller.ServiceController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import androidx.test.core.app.ActivityScenario
import com.veltenex.mira.call.CallActivity

/** Reports and voice calls through the real CallService against the stub. */
class CallTest : MiraTest() {
    /** Queues a call or a notice on the stub for the demo account. */
    private fun queue(what: String) = OkHttpClient().newCall(Request.Builder().url("${stub.url}/api/stub/queue")
        .post("""{"email":"demo@mira.test",$what}""".toRequestBody("application/json".toMediaType())).build()).execute().close()

    /** Starts the service as MainActivity's CallService.start asks, and lets its first report poll set the cursor. */
    private fun service() {
        // The service is created and started the way a real start would do it, and the controller
        // is kept so that @After can destroy it.
        running = Robolectric.buildService(CallService::class.java).create().startCommand(0, 1)
        // idleFor runs the main looper for real wall-clock time, giving the service's first poll
        // time to reach the stub.
        idleFor(1_500)
    }
    private var running: ServiceController<CallService>? = null
    /** Ends the service's polls before the stub goes away. */
    @After fun stopService() { running?.destroy() }
    /**
     * The main looper is idled repeatedly until the wall-clock deadline passes, so work posted
     * from background threads meanwhile still runs.
     */
    private fun idleFor(ms: Long) { val end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Each check first drains the main looper, so results posted to it from other threads are
     * seen.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    /**
     * The notifications the shadow NotificationManager has recorded so far.
     */
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun aReportShowsInTheOpenApp() {
        launch("demo@mira.test"); tap("稍后再说")
        service()
        queue(""""notice":{"title":"今日早报","body":"新找到 3 家客户"}""")
        toast("今日早报")
        tapIcon("对话历史")
        see("Mira 汇报")
    }

    @Test fun aReportIsANotificationWhileTheAppIsAway() {
        app.store.server = stub.url
        kotlinx.coroutines.runBlocking { app.api.login("demo@mira.test", "mira1234") }
        service()
        queue(""""notice":{"title":"今日早报","body":"新找到 3 家客户"}""")
        waitFor { notes.any { it.extras.getString("android.title") == "今日早报" } }
    }

    @Test fun aPollThatMeetsNoServerWaitsAndRetries() {
        app.store.server = stub.url
        kotlinx.coroutines.runBlocking { app.api.login("demo@mira.test", "mira1234") }
        // The socket is opened on port 0 to get a free local port and closed at once, so the
        // service's first polls go to a port with nothing listening.
        app.store.server = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }   // nothing answers there
        service()
        app.store.server = stub.url
        // This advances the looper's clock three seconds, past the service's wait after failed
        // polls, so that it polls again against the restored stub address.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))   // the gap after the failed polls
        idleFor(1_500)
        queue(""""notice":{"title":"今日早报","body":"新找到 3 家客户"}""")
        waitFor { notes.any { it.extras.getString("android.title") == "今日早报" } }
    }

    /** Signs the demo account in, starts the service and queues a call with [script] until it rings. */
    private fun ring(script: String) {
        app.store.server = stub.url
        kotlinx.coroutines.runBlocking { app.api.login("demo@mira.test", "mira1234") }
        service()
        queue(""""call":{"title":"回信提醒","script":"$script"}""")
        // Ringing is seen through Calls.now, the shared call state the service updates.
        waitFor { Calls.now.value?.phase == Calls.Phase.Ringing }
    }

    @Test fun aQueuedCallRingsAndTheNotificationDeclinesIt() {
        ring("Anna 回信了。她要 200 张橡木桌的报价。")
        // The two-sentence script is expected as two lines.
        assertEquals(2, Calls.now.value!!.lines.size)
        CallActionReceiver().onReceive(app, Intent(CallActionReceiver.DECLINE))
        assertEquals(Calls.Phase.Ended, Calls.now.value!!.phase)
        waitFor { stub.calls.single().call.status == "declined" }
    }

    @Test fun answeringSpeaksTheScriptThenATurnIsHeardAndAnswered() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The source reads at 16000 samples per second of real time. Samples 8000 to 24000 cover
        // 0.5 s to 1.5 s, and within that range each run of 20 samples is 10 at 8000 and then 10
        // at 0.
        var read = 0   // half a second of quiet, a second of loud speech, then silence, in real time
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) a[offset + i] = if (read in 8000 until 24000 && i % 20 < 10) 8000 else 0
                read += size; Thread.sleep(size * 1000L / 16000); return size
            }
        })
        ring("Anna 回信了。")
        ActivityScenario.launch<CallActivity>(Intent(app, CallActivity::class.java)).use {
            tapIcon("接听")
            waitFor { Calls.now.value?.phase == Calls.Phase.Talking && stub.calls.single().call.status == "answered" }
            // The answer counts as heard once a stub conversation holds a row starting with the
            // stub's acknowledgement text. The wait is 30 seconds because the audio plays out in
            // real time.
            rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); stub.convs.any { c -> c.rows.any { it.content.startsWith("收到：听到一段") } } }
            tapIcon("挂断")
            waitFor { stub.calls.single().call.status == "done" }
        }
    }

    /** Rings a call for the demo account and answers it on the call screen, which has no mic permission. */
    private fun answerWithoutTheMic(then: (ActivityScenario<CallActivity>) -> Unit) {
        ring("Anna 回信了。")
        ActivityScenario.launch<CallActivity>(Intent(app, CallActivity::class.java)).use {
            tapIcon("接听")
            // Answering without the permission makes the call screen request exactly RECORD_AUDIO.
            it.onActivity { a -> assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions.single()) }
            waitFor { Calls.now.value?.turn == Calls.Turn.NoMic }
            then(it)
        }
    }

    @Test fun withoutTheMicAnIdleCallHangsUp() = answerWithoutTheMic {
        // The main looper's clock moves 91 seconds with no mic input. The test then waits for the
        // call to end and for the stub to record it as done.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(91))
        waitFor { Calls.now.value?.phase == Calls.Phase.Ended && stub.calls.single().call.status == "done" }
    }

    @Test fun theMicGrantedMeanwhileIsTakenOnReturn() = answerWithoutTheMic {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Moving through STARTED and RESUMED again simulates coming back from the settings, where
        // the call picks up the now-granted mic.
        it.moveToState(androidx.lifecycle.Lifecycle.State.STARTED).moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        waitFor { Calls.now.value?.turn == Calls.Turn.Listening }
        tapIcon("挂断")
        waitFor { stub.calls.single().call.status == "done" }
    }

    @Test fun aCallWithoutItsOwnConversationOpensTheReports() {
        app.store.server = stub.url
        kotlinx.coroutines.runBlocking { app.api.login("demo@mira.test", "mira1234") }
        queue(""""notice":{"title":"今日早报","body":"新找到 3 家客户"}""")
        // The call is already done and its conversation field is "report", and the launch opens
        // the conversation that shows the queued notice's text.
        launch(intent = MainActivity.open(app, VoiceCall("call1", "report", "回信提醒", "", "", "done")))
        see("新找到 3 家客户")
    }
}
