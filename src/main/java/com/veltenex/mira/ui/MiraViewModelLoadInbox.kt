/*
 * Loads inbox results for a query into UI state, optionally after a 300 ms pause.
 */
package com.veltenex.mira.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun MiraViewModel.loadInbox(debounce: Boolean, q: String) {
    if (debounce) delay(300)
    // Results are kept only if inboxQuery still equals q; failures set error, but a newer query's
    // cancel ends the job quietly.
    runCatching { api.inbox(q) }
        .onSuccess { r -> _ui.update { if (it.inboxQuery == q) it.copy(inbox = r) else it } }
        .onFailure { e -> if (e !is CancellationException) _ui.update { it.copy(error = e.message) } }
}
