package com.veltenex.mira.ui

/** 按住说话的钩子：按下时调 `start`，松开时调 `end`，后者可经回调写回文字。缺省 no-op。 */
data class HoldHooks(
    val start: () -> Unit = {},
    val end: (cancel: Boolean, writeText: (String) -> Unit) -> Unit = { _, _ -> },
)
