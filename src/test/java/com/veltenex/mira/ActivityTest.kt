/*
 * The tests sign in the demo account, dismiss the banner, open the search conversation from
 * history and open its activity panel. They then check what the panel lists, pause, resume and
 * stop a task with its confirmation, turn on automatic sending, and check that asking about a task
 * closes the panel.
 */
package com.veltenex.mira

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Test

/** The activity panel of a conversation with a search task and a marketing task. */
class ActivityTest : MiraTest() {
    private fun panel() {
        // "稍后再说" dismisses the notification banner that a fresh launch shows above the chat.
        launch("demo@mira.test"); tap("稍后再说")
        tapIcon("对话历史"); tap("找德国家具客户")
        see("帮我找德国的家具客户")
        tap("活动")
        see("德国家具进口商")
    }

    @Test fun thePanelShowsTasksMarketingTodayAndRecent() {
        panel()
        see("进行中"); see("第 2 / 3 天")
        see("家具首封开发信"); see("今天"); see("最近找到")
    }

    @Test fun aTaskPausesResumesAndStopsAfterConfirming() {
        panel()
        tap("德国家具进口商")
        tap("暂停"); toast("任务已暂停"); see("已暂停")
        tap("继续"); toast("任务已恢复，马上继续"); see("进行中")
        // Stopping asks first: the warning line appears, and the task stops only after the confirm
        // tap.
        tap("停止"); see("停止后这项任务不会再找新客户。")
        tap("确定停止？"); toast("任务已停止"); see("已停止")
    }

    @Test fun theMarketingSwitchTurnsSendingOn() {
        panel()
        rule.onNode(isToggleable()).performClick()
        toast("已开启：每天 9:00–18:00（按收件人当地时间）自动发送")
        see("「家具首封开发信」自动发送已开启")
    }

    @Test fun askingClosesThePanelAndSendsTheQuestion() {
        panel()
        tap("德国家具进口商")
        tap("问问 Mira")
        see("收到：「德国家具进口商」这项搜索任务现在怎么样了？")
        gone("最近找到")
    }
}
