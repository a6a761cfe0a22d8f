/*
 * Checks the hold-to-talk mic. With recording allowed, a held press streams fake audio and the
 * stub's transcript lands in the composer. Without the permission, a press only requests it.
 */
package com.veltenex.mira

import android.Manifest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Hold the mic button, speak, and the server's transcript lands in the composer. */
class HoldTest : MiraTest() {
    private fun chat() { launch("demo@mira.test"); tap("稍后再说"); see("跟 Mira 说点什么") }
    private val mic get() = rule.onNodeWithContentDescription("按住说话")

    @Test fun holdingRecordsAndTheWordsLandInTheComposer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // a loud square wave in real time, as a speaking microphone gives
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // A square wave of ±8000 with a 20-sample period has an RMS of 8000, far over the
                // stub's 300 silence floor. The sleep paces reads at 16 000 samples a second, so
                // 1600 samples take 100 ms.
                for (i in 0 until size) a[offset + i] = if (i % 20 < 10) 8000 else -8000
                Thread.sleep(size * 1000L / 16000); return size
            }
        })
        chat()
        mic.performTouchInput { down(center) }
        see("正在听…上滑取消")
        Thread.sleep(600)
        mic.performTouchInput { up() }
        // Matched as a substring because the stub's transcript includes the measured length of the
        // recording.
        see("听到一段", substring = true)
    }

    @Test fun withoutTheMicPermissionAPressAsksForIt() {
        chat()
        mic.performTouchInput { down(center); up() }
        screen.onActivity { assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        see("跟 Mira 说点什么")
    }
}
