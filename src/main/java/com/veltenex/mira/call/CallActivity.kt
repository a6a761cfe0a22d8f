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
import android.graphics.Color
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
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // setShowWhenLocked exists from API 27; older versions need the window flag instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // An answer action launches this screen and answers the call.
        if (intent?.action == ANSWER) answer()

        setContent {
            val c by Calls.now.collectAsStateWithLifecycle()
            // Close the screen once there is no call.
            LaunchedEffect(c == null) {
                if (c == null) finish()
            }
            c?.let {
                CallScreen(
                    c = it,
                    onAnswer = ::answer,
                    onDecline = Calls::decline,
                    onHangUp = Calls::hangUp,
                    onRetry = Calls::replay,
                    onBackToChat = ::toChat,
                    onTapMic = Calls::tapMic,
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
