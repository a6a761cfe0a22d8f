/*
 * Receives broadcasts and runs the matching Calls operation for the decline or hang-up action
 * string; any other action, or a null one, is ignored.
 */
package com.veltenex.mira.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Decline / hang-up actions, routed by the intent's action. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            DECLINE -> Calls.decline()
            HANG_UP -> Calls.hangUp()
        }
    }

    companion object {
        /**
         * Compared exactly against intent.action in onReceive.
         */
        const val DECLINE = "com.veltenex.mira.call.DECLINE"
        const val HANG_UP = "com.veltenex.mira.call.HANG_UP"
    }
}
