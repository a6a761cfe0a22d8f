/*
 * A signed-in launch shows a call-setup banner. Granting notifications moves it to the battery
 * step, whose button opens the battery-optimisation settings. "Later" hides the banner, and it
 * stays hidden after the activity is restarted and resumed.
 */
package com.veltenex.mira

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The banner names what keeps calls from ringing, fixes it, or goes away. */
class CallSetupTest : MiraTest() {
    @Test fun allowingNotificationsThenOpensTheBatterySetting() {
        launch("demo@mira.test")
        see("☎  允许 Mira 发通知")
        tap("去允许")
        screen.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // Robolectric does not deliver the permission result on its own, so the test grants
            // the permission and feeds the result back to the activity by hand.
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        see("☎  让 Mira 在后台一直在线")
        tap("去允许")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun laterHidesTheBanner() {
        launch("demo@mira.test")
        tap("稍后再说")
        gone("☎  允许 Mira 发通知")
        // Moving the activity through STARTED and RESUMED again checks that the dismissal survives
        // a return to the app.
        screen.moveToState(Lifecycle.State.STARTED); screen.moveToState(Lifecycle.State.RESUMED)
        see("有什么要 Mira 做的？找客户、写开发信、看回信，直接说。")
        gone("☎  允许 Mira 发通知")
    }
}
