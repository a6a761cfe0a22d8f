/*
 * Suspends until the given drawer has finished animating closed.
 */
package com.veltenex.mira.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeChatDrawer4(drawer:DrawerState):Unit{
return drawer.close()
}
