package com.veltenex.mira

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Jobs 1-5: start, sign in, register, first login, account. */
class AuthTest : MiraTest() {
    private val chat = "有什么要 Mira 做的？找客户、写开发信、看回信，直接说。"

    @Test fun signInThroughTheScreenOpensTheChat() {
        launch()
        see("登录 MIRA")
        type(0, "demo@mira.test"); type(1, "mira1234")
        tap("登录")
        see(chat)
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
        assertNull(app.store.refresh)
    }

    @Test fun aStoredSessionResumesIntoTheChat() {
        launch("demo@mira.test")
        see(chat)
    }
}
