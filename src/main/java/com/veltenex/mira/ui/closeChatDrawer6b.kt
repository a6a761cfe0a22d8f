/*
 * Closes the given drawer, returning only once it is fully closed.
 */
package com.veltenex.mira.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeChatDrawer6b(drawer:DrawerState):Unit{
return drawer.close()
}
