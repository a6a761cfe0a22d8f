/*
 * Checks that with no stored session and no stub server, the app opens on its login screen.
 */
package com.veltenex.mira

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.veltenex.mira.stubs.FakeKeyStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * This runs before the rule below is built, so the keystore provider exists when the rule
     * starts the app.
     */
    init { FakeKeyStore.install() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun withoutSessionTheLoginScreenShows() {
        // Waits up to 10 s because the first composition may not be ready when the rule starts.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("登录 MIRA")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("登录 MIRA").assertExists()
    }
}
