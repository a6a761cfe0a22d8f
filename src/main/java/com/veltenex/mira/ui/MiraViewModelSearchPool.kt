/*
 * Searches customers for a query into UI state, optionally after a 300 ms delay.
 */
package com.veltenex.mira.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun MiraViewModel.searchPool(debounce: Boolean, q: String) {
    if (debounce) delay(300)
    // Results are kept only if poolQuery still equals q; failures set error, but a newer query's
    // cancel ends the job quietly.
    runCatching { api.customers(q) }
        .onSuccess { r -> _ui.update { if (it.poolQuery == q) it.copy(pool = r) else it } }
        .onFailure { e -> if (e !is CancellationException) _ui.update { it.copy(error = e.message) } }
}
