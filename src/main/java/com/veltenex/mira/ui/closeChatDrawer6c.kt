/*
 * Suspending close of the drawer; returns after the animation ends.
 */
package com.veltenex.mira.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeChatDrawer6c(drawer:DrawerState):Unit{
return drawer.close()
}
