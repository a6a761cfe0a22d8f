package com.veltenex.mira

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veltenex.mira.stubs.FakeKeyStore
import com.veltenex.mira.ui.MiraViewModel
import com.veltenex.mira.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the real MiraApp and MainActivity against a fresh stub server on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class MiraTest {
    init { FakeKeyStore.install() }

    val stub = StubServer().start()
    @get:Rule val rule = createEmptyComposeRule()
    val app: MiraApp get() = ApplicationProvider.getApplicationContext()
    lateinit var screen: ActivityScenario<MainActivity>

    /** Points the app at the stub, signs [email] in beforehand when given (a stored session), and launches MainActivity. */
    fun launch(email: String? = null, password: String = "mira1234", intent: Intent? = null) {
        // lifecycle keeps the first test's Application in a static factory; each test has its own
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        app.store.server = stub.url
        if (email != null) runBlocking { app.api.login(email, password) }
        screen = if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() { if (::screen.isInitialized) screen.close(); stub.stop() }

    fun see(text: String, substring: Boolean = false, timeout: Long = 10_000) = try {
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) {
        println("TREE " + rule.onAllNodes(androidx.compose.ui.test.isRoot())[0].printToString(Int.MAX_VALUE)); throw e }
    fun gone(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
    fun tap(text: String, substring: Boolean = false) { see(text, substring); rule.onAllNodesWithText(text, substring)[0].apply { runCatching { performScrollTo() } }.performClick() }
    fun tapIcon(description: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(description)[0].apply { runCatching { performScrollTo() } }.performClick()
    }
    fun type(field: Int, text: String) = rule.onAllNodes(hasSetTextAction())[field].performTextInput(text)
    /** Runs [then] on the main thread with the activity's view model, as the screen's own calls do. */
    fun onVm(then: (MiraViewModel) -> Unit) = screen.onActivity { then(ViewModelProvider(it)[MiraViewModel::class.java]) }
    /** Lets a cancelled request come back and its job end. */
    fun settle() { Thread.sleep(500); rule.waitForIdle() }
    /** Waits for [text] as the latest toast; the looper runs between looks, as compose's finders do. */
    fun toast(text: String) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text }
}
