/*
 * Opens the mail stats and inbox pages from the drawer. It checks per-range totals, the empty
 * state of a fresh account, inbox search and reading, and that a superseded search raises no
 * toast.
 */
package com.veltenex.mira

import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Mail stats by range, and the inbox. */
class MailTest : MiraTest() {
    /**
     * Call after launch(). It taps 稍后再说, then opens [name] from the 对话历史 drawer.
     */
    private fun page(name: String) { tap("稍后再说"); tapIcon("对话历史"); tap(name) }

    @Test fun eachRangeLoadsItsOverviewTrendCountriesAndIntents() {
        launch("demo@mira.test"); page("邮件情况")
        tap("近 7 天")
        tapIcon("发送趋势：4 封发出，2 封回复")
        tap("全部")
        tapIcon("发送趋势：6 封发出，3 封回复")
        see("发往哪些国家"); see("加拿大")
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("发往哪些国家"))).performScrollToNode(hasText("说不需要"))
    }

    @Test fun aPeriodWithoutMailSaysSo() {
        app.store.server = stub.url
        // A newly registered account has sent no mail. launch() gets no email, so the test relies
        // on the session this call leaves in the app.
        runBlocking { app.api.register("ann@mira.test", "annpass12", "Ann Trading", "Ann") }
        launch(); page("邮件情况")
        see("\u8fd9\u6bb5\u65f6\u95f4\u8fd8\u6ca1\u6709\u53d1\u51fa\u7684\u90ae\u4ef6\u3002\u5728\u5bf9\u8bdd\u91cc\u8ba9 Mira \u5199\u5f00\u53d1\u4fe1\uff0c\u6216\u5728\u7535\u8111\u4e0a\u7684\u8425\u9500\u4e2d\u5fc3\u5efa\u81ea\u52a8\u8425\u9500\u4efb\u52a1\u3002")
    }

    @Test fun searchOpenMarkReadAndDraftAReply() {
        launch("demo@mira.test"); page("收件箱")
        see("2 封未读")
        rule.onNodeWithContentDescription("搜索邮件").performTextInput("Luca")
        gone("Re: Solid wood tables for Holzwerk")
        tap("Re: New sofa collection")
        see("Hi, please send two samples of the grey sofa to Milan.")
        // Polls the server until m2 is marked read, idling the main looper between looks so the
        // app's request can run.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { app.api.mail("m2").is_read } }
        tapIcon("返回收件箱")
        tapIcon("Luca Bianchi：Re: New sofa collection")   // no longer "未读，…"
        tapIcon("让 Mira 起草回复")
        // The draft prompt carries the inbox id, which the stub reads to build a send_email card.
        // The stub keeps an existing Re: prefix, so the subject below is not doubled.
        see("帮我回复这封邮件（收件箱 id：m2）", substring = true)
        see("发邮件"); see("Re: New sofa collection")
    }

    @Test fun aNewerSearchEndsTheOneInFlightWithoutAnError() {
        launch("demo@mira.test"); page("收件箱")
        see("2 封未读")
        onVm { it.loadInbox("Holzwerk"); it.loadInbox("Luca") }   // the second cancels the first mid-request
        gone("Re: Solid wood tables for Holzwerk")
        settle()
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
