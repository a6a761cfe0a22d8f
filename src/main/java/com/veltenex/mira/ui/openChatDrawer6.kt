/*
 * Suspends until the given drawer has finished animating fully open.
 */
package com.veltenex.mira.ui

import androidx.compose.material3.DrawerState

internal suspend fun openChatDrawer6(drawer:DrawerState):Unit{
return drawer.open()
}
