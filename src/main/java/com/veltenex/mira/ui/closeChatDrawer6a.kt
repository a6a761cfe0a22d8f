/*
 * Suspends the caller until the drawer's close animation completes.
 */
package com.veltenex.mira.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeChatDrawer6a(drawer:DrawerState):Unit{
return drawer.close()
}
