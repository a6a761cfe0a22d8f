/*
 * The start, not a test: starts the stub server on this machine, launches the real MiraApp and
 * MainActivity under Robolectric against it, prints what the login screen shows, signs the seeded
 * demo account in through that screen and prints the chat screen. README gives the command.
 */
package com.veltenex.mira.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veltenex.mira.MainActivity
import com.veltenex.mira.MiraApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    init { FakeKeyStore.install() }

    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val stub = StubServer().start()
        ApplicationProvider.getApplicationContext<MiraApp>().store.server = stub.url
        ActivityScenario.launch(MainActivity::class.java).use {
            show("登录 MIRA")
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("demo@mira.test")
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("mira1234")
            rule.onAllNodesWithText("登录")[0].performClick()
            show("跟 Mira 说点什么")
        }
        stub.stop()
    }

    /** Waits for [text], then prints every text the screen holds, in order. */
    private fun show(text: String) {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        fun walk(n: SemanticsNode): List<String> = listOfNotNull(
            n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + n.children.flatMap(::walk)
        println("──── screen ────\n" + walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
    }
}
