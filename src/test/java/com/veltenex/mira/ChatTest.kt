/*
 * Drives the real chat screen against the stub server. chat() starts signed in on an empty
 * conversation, and say() types into the composer and taps 发送. Some tests then read the server's
 * own rows through app.api, and card() takes the first card row of the conversation with a given
 * title.
 */
package com.veltenex.mira

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.veltenex.mira.data.DROPPED
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Chat, its stream, the drawer, the launch intent, resume, cards. */
class ChatTest : MiraTest() {
    private val empty = "有什么要 Mira 做的？找客户、写开发信、看回信，直接说。"

    private fun chat() { launch("demo@mira.test"); tap("稍后再说"); see(empty) }
    private fun say(text: String) { rule.onNodeWithContentDescription("输入消息").performTextInput(text); tap("发送") }

    /** The card row the server keeps for the conversation titled [title]. */
    private fun card(title: String) =
        runBlocking { app.api.messages(app.api.conversations().first { it.title == title }.id) }.first { it.role == "card" }

    @Test fun sendStreamsThinkingStepsAndTheMarkdownReply() {
        chat()
        say("德国有家具客户吗")
        see("德国有家具客户吗")
        see("客户池里相关的有 5 家：")
        see("Mira 的思考"); see("查客户")
        see("Holzwerk GmbH（德国 · 家具）")
        // The stub titles a new conversation with the first 16 characters of its first message.
        // These 8 fit whole, and skipping the seeded conversation leaves the new one.
        assertEquals("德国有家具客户吗", runBlocking { app.api.conversations() }.first { it.title != "找德国家具客户" }.title)
    }

    @Test fun aTooLongMessageShowsTheServersError() {
        chat()
        // 2001 characters is one over the 2000 the stub accepts, so it answers with an error event
        // instead of a reply.
        say("长".repeat(2001))
        see("这句话太长了，拆成几句再发")
    }

    @Test fun stopEndsTheTurnAtOnce() {
        stub.pace = 3_000
        chat()
        say("德国有家具客户吗")
        see("Mira 正在想…")
        tap("停止")
        // The 2 s limit, well under the default 10 s, makes 发送 come back promptly after the tap.
        see("发送", timeout = 2_000)
        gone("Mira 正在想…")
    }

    @Test fun stopWhileTheConversationIsCreatedShowsNoProblem() {
        chat()
        onVm { it.send("德国有家具客户吗"); it.stop() }   // stop cancels the creation mid-request
        see("德国有家具客户吗"); see("发送")
        settle()
        // No node may mention the cancellation, so a stop during creation is not shown as an
        // error.
        assertEquals(0, rule.onAllNodesWithText("cancelled", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun aDroppedConnectionSaysSo() {
        stub.pace = 3_000
        chat()
        say("德国有家具客户吗")
        see("Mira 正在想…")
        stub.stop()
        see(DROPPED)
    }

    @Test fun theDrawerOpensAConversationAndNewStartsAfresh() {
        chat()
        tapIcon("对话历史")
        tap("找德国家具客户")
        see("好的，已经建了搜索任务「德国家具进口商」，每天找 2 家。")
        tapIcon("新对话")
        see(empty)
    }

    @Test fun aConversationInTheLaunchIntentOpens() {
        app.store.server = stub.url
        val id = runBlocking { app.api.login("demo@mira.test", "mira1234"); app.api.conversations()[0].id }
        launch(intent = MainActivity.openConv(app, id))
        see("好的，已经建了搜索任务「德国家具进口商」，每天找 2 家。")
    }

    @Test fun resumeShowsWhatCameMeanwhile() {
        chat()
        tapIcon("对话历史")
        tap("找德国家具客户")
        see("帮我找德国的家具客户")
        // Collecting the flow to its end stores the whole turn before the activity is paused and
        // resumed below, and that resume must bring the new rows in.
        runBlocking { app.api.send(app.api.conversations()[0].id, "意大利呢").collect() }
        screen.moveToState(Lifecycle.State.STARTED)
        screen.moveToState(Lifecycle.State.RESUMED)
        see("意大利呢")
    }

    @Test fun agreeingSendsTheEditedCardAndTheFollowUpComes() {
        chat()
        say("找意大利家具客户")
        see("搜索任务")
        // The stub builds the proposed title from the matched country and industry plus 客户, giving
        // 意大利家具客户. This field is replaced before 确认.
        rule.onNode(hasSetTextAction() and hasText("意大利家具客户")).performTextReplacement("米兰沙发商")
        tap("确认")
        see("好的，搜索任务办好了。", substring = true)
        // The stored card's args carry the edited title, so the card is sent as edited rather than
        // as proposed.
        assertEquals("米兰沙发商", card("找意大利家具客户").args!!["title"]!!.jsonPrimitive.content)
    }

    @Test fun rejectingCancelsTheCard() {
        chat()
        say("找灯具客户")
        tap("取消")
        see("好，搜索任务先不做。")
        assertEquals("cancelled", card("找灯具客户").status)
    }
}
