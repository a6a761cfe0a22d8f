/*
 * Logs in, or registers when reg is non-null, and stores the user or the error in UI state.
 */
package com.veltenex.mira.ui

import com.veltenex.mira.data.ApiError
import kotlinx.coroutines.flow.update

internal suspend fun MiraViewModel.signIn(reg: Registration?, email: String, password: String) {
    try {
        val u = if (reg == null) api.login(email, password)
        else api.register(email, password, reg.company, reg.name)
        _ui.update { it.copy(user = u, busy = false) }
        // This runs only after the user has been stored.
        afterSignIn()
    } catch (e: ApiError) {
        // Only ApiError is caught here; busy is cleared and the error message becomes error.
        _ui.update { it.copy(busy = false, error = e.message) }
    }
}
