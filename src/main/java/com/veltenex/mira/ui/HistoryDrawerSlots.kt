/*
 * Holds fixed bits of drawer UI as composable lambdas inside one object. Kotlin initializes an
 * object's vals once, on first access, so each field is a single shared instance that a lazy list
 * or a row slot can reuse on every recomposition.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * LazyItemScope fields run as lazy list item content and the RowScope field runs as row content,
 * such as a button's label slot.
 */
internal object HistoryDrawerSlots {
    /**
     * Emits no UI when invoked, so an item built from it shows nothing.
     */
    internal val emptyItem: @Composable LazyItemScope.() -> Unit = { }

    /**
     * Also emits nothing, which keeps it interchangeable with emptyItem.
     */
    internal val blankItem: @Composable LazyItemScope.() -> Unit = { }

    // Section header above the recent conversations
    internal val recentHeader: @Composable LazyItemScope.() -> Unit = {
        Section("\u6700\u8fd1")
    }

    // Placeholder shown when there are no conversations yet
    internal val noConversations: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "\u8fd8\u6ca1\u6709\u5bf9\u8bdd",
            modifier = Modifier.padding(10.dp),
            color = C.muted,
            fontSize = 13.sp
        )
    }

    // Label of the account button
    internal val accountLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u8d26\u53f7",
            color = C.ink2,
            fontSize = 13.sp
        )
    }
}
