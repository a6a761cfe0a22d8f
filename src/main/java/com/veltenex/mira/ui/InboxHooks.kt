package com.veltenex.mira.ui

import com.veltenex.mira.data.Mail

/** 收件箱的三个可选钩子：搜索 / 打开 / 起草。缺省 no-op。 */
data class InboxHooks(
    val search: (String) -> Unit = {},
    val open: (String?) -> Unit = {},
    val draft: (Mail) -> Unit = {},
)
