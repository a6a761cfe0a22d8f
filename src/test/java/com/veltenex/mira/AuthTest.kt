/*
 * The tests drive the app through its screens against the stub server: sign-in with good, wrong
 * and empty passwords, a resumed session, registration and its field checks, and the legal page in
 * a WebView. They also cover the first-login password setup, the update prompt, and the account
 * page's password change, deletion and sign-out. Checks read the app's store, API, started intents
 * and toasts.
 */
package com.veltenex.mira

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.veltenex.mira.data.AppVersion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Start, sign in, register, first login, account. */
class AuthTest : MiraTest() {
    /**
     * This is the empty-chat hint from ChatBody. Seeing it shows that the chat page opened.
     */
    private val chat = "有什么要 Mira 做的？找客户、写开发信、看回信，直接说。"

    @Test fun signInThroughTheScreenOpensTheChat() {
        launch()
        see("登录 MIRA")
        type(0, "demo@mira.test"); type(1, "mira1234")
        tap("登录")
        see(chat)
        // A successful sign-in also stores the server address the screen used.
        assertEquals(stub.url, app.store.server)
    }

    @Test fun wrongPasswordShowsTheServersError() {
        launch()
        type(0, "demo@mira.test"); type(1, "wrong-password")
        tap("登录")
        toast("邮箱或密码不对")
        see("登录 MIRA")
    }

    @Test fun emptyPasswordIsRefusedBeforeAnythingIsSent() {
        launch()
        type(0, "demo@mira.test")
        tap("登录")
        toast("请填写邮箱和密码")
        // No refresh token is stored, which shows the client refused the form before any request
        // was made.
        assertNull(app.store.refresh)
    }

    @Test fun aStoredSessionResumesIntoTheChat() {
        launch("demo@mira.test")
        see(chat)
    }

    @Test fun registerThroughTheScreenOpensTheChat() {
        launch()
        tap("还没有账号？注册")
        type(0, "Ann"); type(1, "ann@mira.test"); type(2, "annpass12"); type(3, "annpass12"); type(4, "Ann Trading")
        tap("我已阅读并同意")
        tap("注册")
        see(chat)
        // The new account really exists on the stub: a fresh login with its credentials returns
        // the registered email.
        runBlocking { assertEquals("ann@mira.test", app.api.login("ann@mira.test", "annpass12").email) }
    }

    @Test fun registrationChecksItsFieldsBeforeSending() {
        launch()
        tap("还没有账号？注册")
        tap("我已阅读并同意")
        type(1, "ann@mira.test"); type(2, "annpass12"); type(3, "annpass13"); type(4, "Ann Trading")
        tap("注册")
        toast("请填写用户名")
        type(0, "Ann")
        tap("注册")
        toast("两次输入的密码不一样")
        assertNull(app.store.refresh)
    }

    @Test fun theAgreementTitlesOpenTheLegalPages() {
        launch()
        tap("还没有账号？注册")
        tap("《隐私政策》")
        see("隐私政策")
        // The page loads asynchronously, so the test waits up to ten seconds for a WebView to
        // report a loaded URL.
        rule.waitUntil(10_000) { loadedUrl() != null }
        assertEquals("file:///android_asset/legal/privacy.html", loadedUrl())
        assertNotNull(app.assets.open("legal/privacy.html"))
        tap("关闭")
        gone("关闭")
    }

    private fun loadedUrl(): String? {
        // This walks each window's view tree depth-first and returns the first WebView found. The
        // Robolectric shadow then gives the last URL that WebView loaded.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val g = WindowManagerGlobal.getInstance()
        return g.viewRootNames.firstNotNullOfOrNull { find(g.getRootView(it)) }?.let { shadowOf(it).lastLoadedUrl }
    }

    @Test fun firstLoginSetsThePasswordThenOpensTheChat() {
        launch()
        type(0, "new@mira.test"); type(1, "temp1234")
        tap("登录")
        see("设置你的密码")
        type(0, "mypass123"); type(1, "mypass124")
        tap("我已阅读并同意")
        tap("开始使用")
        toast("两次输入的密码不一样")
        // The second text field, the repeat password, is replaced so the two entries now match.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("mypass123")
        tap("开始使用")
        toast("密码设好了")
        see(chat)
    }

    @Test fun firstLoginCanGoBackToSignIn() {
        launch()
        type(0, "new@mira.test"); type(1, "temp1234")
        tap("登录")
        tap("换个账号登录")
        see("登录 MIRA")
        assertNull(app.store.refresh)
    }

    @Test fun aNewerVersionOffersItsDownload() {
        // The stub advertises a newer version with a direct download URL, so the prompt offers a
        // download.
        stub.version = AppVersion("1.2.0", url = "http://downloads.mira.test/mira-1.2.0.apk", notes = "更快的回复")
        launch("demo@mira.test")
        see("Mira 有新版本 1.2.0")
        tap("去下载")
        // Tapping download opens the URL in an ACTION_VIEW intent, and the intent's data is that
        // URL.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(stub.version.url, opened.dataString)
    }

    @Test fun theUpdateCanWait() {
        stub.version = AppVersion("1.2.0", page = "http://mira.test/download")
        launch("demo@mira.test")
        tap("以后再说")
        gone("Mira 有新版本 1.2.0")
        see(chat)
    }

    /**
     * The account page opens from the history drawer's sign-out entry. Its password section
     * confirms that it is showing.
     */
    private fun account() { launch("demo@mira.test"); tap("稍后再说"); tapIcon("对话历史"); tap("退出"); see("修改密码") }
    private fun field(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test fun changingThePasswordChecksItThenSaves() {
        account()
        field("当前密码", "wrong-password"); field("新密码（至少 8 位）", "short")
        tap("保存新密码")
        // The length check runs on the client, before the current password is sent.
        see("新密码至少 8 位")
        field("新密码（至少 8 位）", "er-pass"); field("再输一遍新密码", "shorter-pass")
        tap("保存新密码")
        // The stub rejects the wrong current password, and the screen shows its error message.
        toast("原密码不对")
        rule.onNode(hasSetTextAction() and hasText("当前密码")).performTextReplacement("mira1234")
        tap("保存新密码")
        toast("密码已修改，其他设备需要用新密码重新登录")
        // The login succeeds only if the new password was saved, so no assertion is needed.
        runBlocking { app.api.login("demo@mira.test", "shorter-pass") }
    }

    @Test fun deletingTheAccountAsksForThePasswordAndConfirmation() {
        account()
        rule.onNode(hasText("注销账号") and hasClickAction()).performClick()
        see("注销前先输入密码")
        field("输入密码确认", "mira1234")
        rule.onNode(hasText("注销账号") and hasClickAction()).performClick()
        tap("确定注销")
        toast("账号已注销")
        see("登录 MIRA")
    }

    @Test fun signingOutReturnsToTheLoginScreen() {
        account()
        tap("退出登录")
        see("登录 MIRA")
        // Signing out also clears the stored refresh token.
        assertNull(app.store.refresh)
    }
}
