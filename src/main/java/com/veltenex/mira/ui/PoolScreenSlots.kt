/*
 * Holds a single footer item for a lazy list as one shared composable lambda, created once when
 * the object is first accessed.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The count in the note is literal text, so any change to how many entries are listed has to be
 * copied here by hand.
 */
internal object PoolScreenSlots {
    // Footer note telling that only the newest entries are listed
    internal val newestOnlyNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "\u53ea\u5217\u51fa\u6700\u65b0\u7684 500 \u5bb6\uff0c\u7528\u4e0a\u9762\u7684\u641c\u7d22\u627e\u66f4\u65e9\u7684",
            modifier = Modifier.padding(12.dp),
            color = C.muted,
            fontSize = 11.5.sp
        )
    }
}
