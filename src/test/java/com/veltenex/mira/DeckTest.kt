package com.veltenex.mira

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Test

/** A search task's deck under Mira's reply: swipe, tap, undo, the closing tally. */
class DeckTest : MiraTest() {
    // 150px from the card's name, past its 96dp threshold
    private fun drag(name: String, right: Boolean) =
        rule.onAllNodesWithText(name)[0].performScrollTo().performTouchInput { swipe(center, center + Offset(if (right) 150f else -150f, 0f)) }

    @Test fun swipingAndUndoingWalkTheDeckToItsTally() {
        launch("demo@mira.test"); tap("稍后再说")
        tapIcon("对话历史"); tap("找德国家具客户")
        see("帮我找德国的家具客户")
        rule.onNodeWithContentDescription("输入消息").performTextInput("进展如何"); tap("发送")
        see("客户池里暂时没有对得上的客户（一共 5 家）。")
        // the stored reply carries the task's deck; reopening loads it
        tapIcon("对话历史"); rule.onAllNodesWithText("找德国家具客户").onLast().performClick()
        see("滑一滑这批客户")
        tapIcon("感兴趣（右滑）")
        see("Holzwerk GmbH：感兴趣"); gone("Holzwerk GmbH")
        tapIcon("撤销上一张")
        see("Holzwerk GmbH")
        drag("Holzwerk GmbH", right = false)
        see("Holzwerk GmbH：不感兴趣")
        drag("Berlin Büro AG", right = true)
        see("这批看完了：感兴趣 1 家，不感兴趣 1 家，跳过 0 家。Mira 会照你的选择调整以后找的客户。")
    }
}
