/*
 * Feeds spoken sentence numbers into the shared call state for captions.
 */
package com.veltenex.mira.call

import kotlinx.coroutines.flow.FlowCollector

/** Mark each spoken sentence by its number for the captions. */
internal object SaidCollector : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null or non-numeric input becomes -1; the maxOf below keeps said from ever falling.
        val said = value?.toIntOrNull() ?: -1
        Calls.update { it.copy(speaking = said, said = maxOf(it.said, said)) }
    }
}
