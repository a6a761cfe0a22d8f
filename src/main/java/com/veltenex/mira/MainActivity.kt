/*
 * Runs the app's only screen: every view is a Compose function driven by the state that
 * MiraViewModel exposes, and user actions go back to the view model as method references or small
 * lambdas. A conversation id carried in a launch Intent goes through openFrom to vm.openFromCall,
 * whether it arrives in onCreate or onNewIntent. callSetup finds the first thing stopping calls
 * from ringing, and fix acts on it. The result goes back through vm.callSetupChanged after
 * sign-in, after the permission prompt and on every resume while signed in. onResume and onPause
 * keep the MiraApp foreground flag in step with the window.
 */
package com.veltenex.mira

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltenex.mira.call.CallService
import com.veltenex.mira.data.VoiceCall
import com.veltenex.mira.ui.AccountHooks
import com.veltenex.mira.ui.C
import com.veltenex.mira.ui.CallSetup
import com.veltenex.mira.ui.ChatScreen
import com.veltenex.mira.ui.DeckHooks
import com.veltenex.mira.ui.FirstLoginScreen
import com.veltenex.mira.ui.HoldHooks
import com.veltenex.mira.ui.InboxHooks
import com.veltenex.mira.ui.LoginScreen
import com.veltenex.mira.ui.MiraTheme
import com.veltenex.mira.ui.MiraViewModel
import com.veltenex.mira.ui.UpdateDialog
import androidx.activity.ComponentActivity

/**
 * Attività principale: accesso, chat e avvisi (setup chiamate, aggiornamenti).
 */
class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance outlives configuration changes such as
     * rotation, and the UI state survives with it.
     */
    private val vm: MiraViewModel by viewModels()

    // Android 13+ chiede il permesso delle notifiche a runtime. Dopo la scelta ricontrollo
    // il setup, così il banner sparisce da solo se concesso.
    private val askNotify = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { vm.callSetupChanged(callSetup()) }

    // Apertura da una chiamata: la notifica porta avanti `conv` e si entra su quella finestra.
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        enableEdgeToEdge()
        // Runs before setContent, so a conversation requested by a notification reaches the view
        // model before the first frame is composed.
        openFrom(intent)
        setContent {
            MiraTheme {
                val ui by vm.ui.collectAsStateWithLifecycle()
                // The effect is keyed on the message itself and clears it after showing it, so
                // each message is shown only once. Clearing it resets the key to null, which lets
                // an identical message show again later.
                LaunchedEffect(ui.error) {
                    ui.error?.let { msg -> Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show(); vm.clearError() }
                }
                LaunchedEffect(ui.notice) {
                    ui.notice?.let { msg -> Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show(); vm.clearNotice() }
                }
                // Con un utente: avvio il servizio chiamate. Fuori: lo fermo.
                LaunchedEffect(ui.user?.id) {
                    // The effect is keyed on the user id rather than on the whole state, so it
                    // runs only on first composition, sign-in, sign-out or an account switch. On
                    // first composition with no user it runs the stop branch.
                    if (ui.user != null) {
                        CallService.start(this@MainActivity)
                        vm.callSetupChanged(callSetup())
                    } else CallService.stop(this@MainActivity)
                }

                when {
                    // The branches are tried in order: while starting, the spinner wins even if a
                    // user is already known. A user with must_change_password gets the first-login
                    // screen before the chat.
                    ui.starting -> Box(
                        Modifier.fillMaxSize().background(C.page),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(color = C.frame) }
                    ui.user == null -> LoginScreen(ui, vm::showError, vm::signIn)
                    // The comparison with true is needed because user is nullable here, even
                    // though the previous branch has already excluded null.
                    ui.user?.must_change_password == true ->
                        FirstLoginScreen(ui, vm::showError, vm::firstLogin, vm::signOut)
                    else -> {
                        // Most callbacks are plain method references. The lambdas fix extra
                        // arguments, for example searchPool always receives true as its second
                        // argument and loadInbox likewise.
                        ChatScreen(
                            ui,
                            vm::openConv,
                            vm::newConv,
                            vm::signOut,
                            vm::send,
                            vm::stop,
                            vm::decide,
                            vm::watchActivity,
                            { id, a -> vm.controlTask(id, a) },
                            { id, on -> vm.toggleMarketing(id, on) },
                            vm::show,
                            { vm.searchPool(it, true) },
                            vm::openCustomer,
                            vm::loadStats,
                            { vm.notify(it) },
                            DeckHooks(vm::loadDeck, vm::swipe, vm::undoSwipe),
                            AccountHooks({ o, n, done -> vm.changePassword(o, n, done) }, { vm.deleteAccount(it) }),
                            InboxHooks({ vm.loadInbox(it, true) }, vm::openMail, vm::draftReply),
                            HoldHooks(vm::startHold) { cancel, into -> vm.endHold(cancel, into) },
                        )
                        // Banner di setup chiamate e avviso di aggiornamento, ciascuno se presente.
                        ui.callSetup?.let { CallSetup(it, ::fix, vm::dismissCallSetup) }
                        // The confirm action opens the update's url with ACTION_VIEW, leaving it
                        // to whichever app handles that link.
                        ui.update?.let {
                            UpdateDialog(it, {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url)))
                            }, vm::dismissUpdate)
                        }
                    }
                }
            }
        }
    }

    // Tap su una notifica mentre l'app è aperta.
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); openFrom(intent) }

    // App di nuovo in primo piano: allineo subito chat e chiamate e ricontrollo il setup
    // (chi è appena tornato dalle Impostazioni lo trova già concesso).
    override fun onResume() {
        super.onResume()
        // Segnala al processo che la UI è visibile.
        (application as MiraApp).foreground = true
        // The state is read from vm.ui.value because this code runs outside composition, and the
        // refreshes are skipped while signed out.
        if (vm.ui.value.user != null) {
            vm.refreshList(); vm.refreshOpen()
            vm.callSetupChanged(callSetup())
        }
    }

    // La finestra non è più in primo piano.
    override fun onPause() {
        (application as MiraApp).foreground = false
        // The foreground flag is cleared before super.onPause, the mirror of onResume, which sets
        // it after super.onResume.
        super.onPause()
    }

    private fun openFrom(intent: Intent?) {
        // The extra is removed after use, so if openFrom sees this same Intent object again it
        // finds nothing and does not reopen the conversation.
        intent?.getStringExtra(EXTRA_CONV)?.let { vm.openFromCall(it); intent.removeExtra(EXTRA_CONV) }
    }

    /** Cosa manca per sentir squillare: permesso di notifica (Android 13+) o esenzione batteria. */
    internal fun callSetup(): String? = when {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
        // straight to the battery check. Only one issue is reported at a time: with both missing
        // it returns "notify", and "battery" appears only after notifications are granted.
        Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED -> "notify"
        !getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName) -> "battery"
        else -> null
    }

    /** I due gesti dei link: permesso sul posto, batteria nelle Impostazioni. */
    internal fun fix(issue: String) {
        // The strings must match exactly those returned by callSetup. Any other value does
        // nothing.
        when (issue) {
            "notify" -> askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
            "battery" -> startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        }
    }

    companion object {
        /**
         * This is the single key shared by both Intent builders and openFrom. Both builders
         * replace a blank id with "reports", so an empty conversation_id still opens that
         * conversation. The NEW_TASK and CLEAR_TOP flags let them launch from non-activity
         * contexts such as a service.
         */
        private const val EXTRA_CONV = "conv"

        /** Intent che apre MIRA sulla conversazione di una chiamata. */
        fun open(context: Context, call: VoiceCall): Intent =
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_CONV, call.conversation_id.ifBlank { "reports" })
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        /** Intent che apre una conversazione qualsiasi. */
        fun openConv(context: Context, convId: String): Intent =
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_CONV, convId.ifBlank { "reports" })
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
