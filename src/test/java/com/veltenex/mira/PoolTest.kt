/*
 * Exercises the customer pool. Search narrows the list, a superseded search shows no toast, and a
 * customer's page shows its facts and copies an email address to the clipboard with a toast.
 */
package com.veltenex.mira

import android.content.ClipboardManager
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The customer pool, a customer's page, copying a contact. */
class PoolTest : MiraTest() {
    private fun pool() {
        launch("demo@mira.test"); tap("稍后再说")
        tapIcon("对话历史"); tap("客户池")
        see("Holzwerk GmbH")
    }

    @Test fun searchNarrowsThePool() {
        pool()
        rule.onNodeWithContentDescription("搜索客户").performTextInput("意大利")
        gone("Holzwerk GmbH")
        see("Casa Mobili Srl")
    }

    @Test fun aNewerSearchEndsTheOneInFlightWithoutAnError() {
        pool()
        onVm { it.searchPool("德国"); it.searchPool("意大利") }   // the second cancels the first mid-request
        gone("Holzwerk GmbH")
        settle()
        // settle() gives the cancelled request time to come back, so any toast it would raise has
        // appeared before the count is read.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test fun aCustomersPageShowsItsFactsAndCopiesAContact() {
        pool()
        tap("Holzwerk GmbH")
        see("推荐理由：进口实木家具，规模合适")
        see("Anna Weber · Einkauf"); see("公司电话"); see("邮件往来")
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("邮件往来"))).performScrollToNode(hasText("材料核查"))
        tap("anna@holzwerk.test")
        // toast() idles the main looper between checks. The clipboard is then read back to confirm
        // the exact address was copied.
        toast("已复制 anna@holzwerk.test")
        assertEquals("anna@holzwerk.test", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        tapIcon("返回客户池")
        see("Casa Mobili Srl")
    }
}
