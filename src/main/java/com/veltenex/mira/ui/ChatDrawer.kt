/*
 * Suspends until the given drawer has finished animating closed, or fully open.
 */
package com.veltenex.mira.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeChatDrawer(drawer:DrawerState):Unit{
return drawer.close()
}

internal suspend fun openChatDrawer(drawer:DrawerState):Unit{
return drawer.open()
}
