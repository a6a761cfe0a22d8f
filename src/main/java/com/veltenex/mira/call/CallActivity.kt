/*
 * Shows the call screen above the lock screen, keeps the display on, and renders whatever
 * Calls.now holds, finishing once it turns null. An answer intent, at creation or through
 * onNewIntent, answers the call and asks for RECORD_AUDIO if missing, and the grant result goes to
 * Calls.micAnswered. Tap-to-talk either opens the mic, asks for it, or sends the user to app
 * Settings. Back-to-chat hangs up, then opens MainActivity once the keyguard is dismissed.
 */
package com.veltenex.mira.call

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltenex.mira.MainActivity
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltenex.mira.ui.C
import kotlinx.coroutines.delay

/**
 * The in-call screen, shown over the lock screen.
 */
class CallActivity : ComponentActivity() {
    /**
     * Set on the first mic request made from allowMic, so later taps can tell a permanent denial
     * from never having asked.
     */
    private var asked = false
    /**
     * Registered as a field because registration must happen before the activity starts; both
     * granted and denied results go to Calls.micAnswered.
     */
    private val askMic =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            Calls.micAnswered(granted)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with transparent dark system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // setShowWhenLocked exists from API 27; older versions need the window flag instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // An answer action launches this screen and answers the call; a recreated screen has
        // handled it already.
        if (savedInstanceState == null && intent?.action == ANSWER) answer()

        setContent {
            val c by Calls.now.collectAsStateWithLifecycle()
            // Close the screen once there is no call.
            LaunchedEffect(c == null) {
                if (c == null) finish()
            }
            c?.let {
                CallScreen(
                    live = it,
                    onAccept = ::answer,
                    onReject = Calls::decline,
                    onHangUp = Calls::hangUp,
                    onReplay = Calls::replay,
                    onTransfer = ::toChat,
                    onMic = Calls::tapMic,
                    onAllowMic = ::allowMic,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An answer intent reaching an existing instance arrives here instead of onCreate.
        if (intent.action == ANSWER) answer()
    }

    private val micOk: Boolean
        get() = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun answer() {
        // The call is answered even without the mic; the permission prompt follows, and its result
        // arrives through askMic.
        Calls.answer()
        if (!micOk) askMic.launch(Manifest.permission.RECORD_AUDIO)
    }

    /** Tap-to-talk: open the mic if we can, else ask. Once asked without a rationale
     *  to show, open the app's Settings page instead. */
    private fun allowMic() {
        when {
            micOk -> Calls.micAnswered(true)
            // The rationale check is false both before any ask and after a permanent denial, so
            // asked tells the two cases apart.
            !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) && asked ->
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null)),
                )
            else -> { asked = true; askMic.launch(Manifest.permission.RECORD_AUDIO) }
        }
    }

    // Coming back with the permission granted (from the system dialog, or from
    // Settings) hands the mic back to a call waiting in NoMic.
    override fun onResume() {
        super.onResume()
        if (micOk && Calls.now.value?.turn == Calls.Turn.NoMic) Calls.micAnswered(true)
    }

    /** Hangs up and opens the chat for this call, dismissing the keyguard first
     *  when the device is locked. */
    private fun toChat() {
        // Does nothing when no call is current.
        val online = Calls.now.value?.call ?: return
        Calls.hangUp()
        // Kept as a lambda so the chat opens only after the keyguard is gone; if dismissal fails
        // or is cancelled, nothing opens.
        val go = {
            startActivity(MainActivity.open(this, online))
            finish()
        }
        val km = getSystemService(KeyguardManager::class.java)
        if (km?.isKeyguardLocked == true) {
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = go()
            })
        } else
            go()
    }

    companion object { const val ANSWER = "com.veltenex.mira.call.ANSWER" }
}


/*
 * Renders a voice-call screen from a Calls.Live value and sends every user action out through the
 * callback parameters. The phase chooses the status line and the control block, the turn chooses
 * between the mic button and the no-microphone banner, and lines, speaking and said drive the
 * caption styling. The only state kept here is the elapsed-time counter, plus the animation and
 * scroll state held by the private helpers. CallScreen stacks the avatar, name, status and title,
 * then a weighted caption area, then the controls; the helpers draw those pieces.
 */
/**
 * Mira 来电页：把 [Calls.Live] 渲染成来电界面。
 *
 * 来电时显示接听/拒接两个圆钮；通话中显示计时、实时字幕、提示与说话主钮，
 * 可「再听一遍」「转到对话」或「挂断」；没有麦克风时改为显示说明横幅。
 */
@Composable
fun CallScreen(
    live: Calls.Live,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onHangUp: () -> Unit,
    onReplay: () -> Unit,
    onTransfer: () -> Unit,
    onMic: () -> Unit,
    onAllowMic: () -> Unit,
) {
    // 通话计时：进入 Talking 时记下开始时刻，之后每 500ms 刷新秒数。
    var started by remember(live.call.id) { mutableLongStateOf(0L) }
    // Both values are keyed on live.call.id, so a new call starts from zero, while the same call
    // keeps its start time across recompositions.
    var secs by remember(live.call.id) { mutableLongStateOf(0L) }
    // The effect restarts on every phase change, and leaving Talking cancels the loop, which
    // freezes secs at its last value. Because started is only set while it is zero, a return to
    // Talking in the same call keeps counting from the first start.
    LaunchedEffect(live.phase) {
        if (live.phase != Calls.Phase.Talking) return@LaunchedEffect
        if (started == 0L) started = System.currentTimeMillis()
        while (true) {
            // Whole seconds, truncated: 65_400 ms elapsed gives 65. Polling every 500 ms keeps the
            // shown value at most about half a second behind.
            secs = (System.currentTimeMillis() - started) / 1000
            delay(500)
        }
    }

    Column(
        Modifier.fillMaxSize().background(C.frame)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 28.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        // 头像(来电或在说时脉动) + 名字 + 状态 + 标题。
        Avatar(speaking = live.phase == Calls.Phase.Ringing || live.speaking >= 0)
        Spacer(Modifier.height(16.dp))
        Text("Mira", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        val sub = when (live.phase) {
            Calls.Phase.Ringing -> "语音来电…"
            // Minutes are not wrapped into hours: secs = 65 shows "1:05", and secs = 3725 shows
            // "62:05".
            Calls.Phase.Talking -> "通话中 · %d:%02d".format(secs / 60, secs % 60)
            Calls.Phase.Ended -> "通话结束"
        }
        Text(sub, color = Color(0xFFA9ADB5), fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
        Text(
            live.call.title, color = Color(0xFFD5D7DB), fontSize = 15.sp,
            modifier = Modifier.padding(top = 10.dp), textAlign = TextAlign.Center,
        )

        // 通话中：实时字幕 + 提示
        Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
            // The box has weight 1 in every phase, even when empty, so it always takes the
            // leftover height and keeps the controls pinned to the bottom.
            if (live.phase == Calls.Phase.Talking) Captions(live)
        }
        if (live.phase == Calls.Phase.Talking) {
            if (live.note.isNotEmpty()) {
                Text(live.note, color = Color(0xFFA9ADB5), fontSize = 13.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 10.dp))
            }
            // The banner sits just above the controls, and the mic button below is hidden in the
            // same NoMic case so the two never show together.
            if (live.turn == Calls.Turn.NoMic) {
                // 没有麦克风：说明横幅 + 「允许麦克风」/「转到对话」
                NoMic(onAllowMic = onAllowMic, onTransfer = onTransfer)
            }
        }

        // Each phase has its own control block. Ended shows only a spacer so the content above
        // does not jump when the buttons disappear.
        when (live.phase) {
            Calls.Phase.Ringing -> {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top,
                ) {
                    RoundButton("拒接", C.crit, "✕", onReject)
                    RoundButton("接听", C.teal, "✆", onAccept)
                }
            }
            Calls.Phase.Talking -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 22.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top,
                    ) {
                        Pill("再听一遍", onReplay)
                        Pill("转到对话", onTransfer)
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top,
                    ) {
                        // 没有麦克风时不显示说话主钮，横幅里已有「允许麦克风/转到对话」
                        if (live.turn != Calls.Turn.NoMic) MicButton(live = live, onMic = onMic)
                        RoundButton("挂断", C.crit, "✕", onHangUp)
                    }
                }
            }
            // The 96 dp spacer stands in for the height of the button row.
            Calls.Phase.Ended -> Spacer(Modifier.height(96.dp))
        }
    }
}

/** 没有麦克风(NoMic)时的说明横幅 + 「允许麦克风」与「转到对话」两个按钮。 */
@Composable
private fun NoMic(onAllowMic: () -> Unit, onTransfer: () -> Unit) {
    // The outer bottom padding comes before the clip, so it spaces the card from the controls. The
    // clip comes before the background so the fill gets rounded corners, and the last padding
    // insets the text inside the card.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 18.dp)
            .clip(RoundedCornerShape(16.dp)).background(Color(0xFF25272B)).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("要和 Mira 说话，需要允许使用麦克风", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Mira 只在通话里听你说话，录音只用来转成文字，不保存。不允许也行：Mira 会把要说的读给你，你可以转到对话里打字回复。",
            color = Color(0xFFA9ADB5), fontSize = 13.sp, lineHeight = 19.sp,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Pill("允许麦克风", onAllowMic)
            Pill("转到对话", onTransfer)
        }
    }
}

/**
 * 说话主钮：文字与底色随当前轮次变化；在听时外圈按音量 level 放大。
 */
@Composable
private fun MicButton(live: Calls.Live, onMic: () -> Unit) {
    // The else branch covers every turn not listed, including NoMic, but CallScreen does not show
    // this button for NoMic.
    val (label, tint) = when (live.turn) {
        Calls.Turn.Speaking -> "打断" to Color(0xFF2C2E33)
        Calls.Turn.Listening -> "正在听…" to C.teal
        Calls.Turn.Hearing -> "说完了" to C.teal
        Calls.Turn.Thinking -> "在想…" to Color(0xFF2C2E33)
        else -> "点一下说话" to Color(0xFF2C2E33)
    }
    // 音量脉冲：Listening/Hearing 时按 level 放大的浅色圈。
    val listen = live.turn == Calls.Turn.Listening || live.turn == Calls.Turn.Hearing
    // The target grows linearly with level: level 0 gives 1.0 and level 1 gives 1.45.
    // animateFloatAsState smooths the jumps between level updates, and the target falls back to 1
    // when not listening.
    val scale: Float by animateFloatAsState(targetValue = if (listen) 1f + live.level * 0.45f else 1f, label = "level")
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
            if (listen) {
                // The halo is declared first so it draws behind the solid button. scale only
                // affects drawing, so the halo can spill past the 72 dp box without moving the
                // layout.
                Box(Modifier.size(72.dp).scale(scale).clip(CircleShape)
                    .background(C.teal.copy(alpha = 0.28f)))
            }
            // The accessibility description follows the same label as the caption text, so screen
            // readers announce the current action.
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(tint)
                    .clickable { onMic() }
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) { Text("🎙", fontSize = 26.sp, color = Color.White) }
        }
        Text(label, color = Color(0xFFD5D7DB), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun Avatar(speaking: Boolean) {
    // When speaking is false, the start and target values are both 1, so the transition runs but
    // the scale stays at 1.
    val t = rememberInfiniteTransition(label = "pulse")
    // A 700 ms tween that reverses gives a full grow-and-shrink cycle of 1.4 s, between 1.0 and
    // 1.12.
    val s by t.animateFloat(
        initialValue = 1f, targetValue = if (speaking) 1.12f else 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "s",
    )
    Box(Modifier.size(132.dp), contentAlignment = Alignment.Center) {
        // Only this background circle pulses; the white rounded square with "M" on top keeps a
        // fixed size.
        Box(
            Modifier.size(132.dp).scale(s).clip(CircleShape)
                .background(Color(0xFF25272B)),
        )
        Box(
            Modifier.size(96.dp).clip(RoundedCornerShape(28.dp)).background(Color.White),
            contentAlignment = Alignment.Center,
        ) { Text("M", color = C.frame, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold) }
    }
}

/**
 * 实时字幕列：行数变化时自动滚到底。
 * 对方 = 正在说的亮白大字 · 已说淡灰 · 未说暗灰；自己说的靠右显示。
 */
@Composable
private fun Captions(live: Calls.Live) {
    val scroll = rememberScrollState()
    // The effect is keyed on the line count only, so text that changes inside an existing line
    // does not trigger a scroll. maxValue is read when the effect starts.
    LaunchedEffect(live.lines.size) { scroll.animateScrollTo(scroll.maxValue) }
    Column(
        Modifier.fillMaxWidth().verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        live.lines.forEachIndexed { i, ln ->
            val active = i == live.speaking
            // The user's own lines ignore the active and said styling: they use one tint, are
            // right-aligned and are inset 40 dp from the left.
            if (ln.mine) {
                Text(
                    ln.text,
                    color = Color(0xFFB9E4DF), fontSize = 16.sp, lineHeight = 24.sp,
                    modifier = Modifier.fillMaxWidth().padding(start = 40.dp),
                    textAlign = TextAlign.End,
                )
            } else {
                Text(
                    ln.text,
                    color = when {
                        active -> Color.White
                        i <= live.said -> C.muted
                        else -> C.ink2
                    },
                    fontSize = if (active) 19.sp else 16.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = if (active) 28.sp else 24.sp,
                )
            }
        }
    }
}

@Composable
private fun RoundButton(label: String, tint: Color, glyph: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The contentDescription is set to the label, so screen readers announce the word rather
        // than the glyph symbol.
        Box(Modifier.size(72.dp).clip(CircleShape).background(tint).clickable { onClick() }
            .semantics { contentDescription = label },
            contentAlignment = Alignment.Center) {
            Text(glyph, color = Color.White, fontSize = 28.sp)
        }
        // The visible label under the circle repeats the accessible name.
        Text(label, color = Color(0xFFD5D7DB), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun Pill(label: String, onClick: () -> Unit) {
    // The modifier order is clip, background, clickable, then padding, so the rounded fill and the
    // click ripple cover the whole pill, including its padding.
    Text(
        label, color = Color.White, fontSize = 14.sp,
        modifier = Modifier.clip(RoundedCornerShape(22.dp)).background(Color(0xFF2C2E33))
            .clickable { onClick() }.padding(horizontal = 20.dp, vertical = 11.dp),
    )
}
