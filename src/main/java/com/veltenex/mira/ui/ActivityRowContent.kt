/*
 * Bundles an activity row's arguments into a function of a Composer and an Int, which forwards
 * everything to invokeActivityRow.
 */
package com.veltenex.mira.ui

import androidx.compose.runtime.Composer
import com.veltenex.mira.data.SearchTask

class ActivityRowContent(
    val task: SearchTask,
    val expanded: Boolean,
    val startMillis: Long,
    val endMillis: Long,
    val selected: Boolean,
    val onClick: () -> Unit,
    val onLongClick: Function2<*, *, *>,
    val onDismiss: Function1<*, *>,
    val index: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Passes the stored fields in declaration order, then the composer and changed values, and
     * returns whatever invokeActivityRow returns.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        invokeActivityRow(task, expanded, startMillis, endMillis, selected, onClick, onLongClick, onDismiss, index, composer, changed)
}
