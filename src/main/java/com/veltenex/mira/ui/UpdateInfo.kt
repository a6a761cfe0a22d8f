package com.veltenex.mira.ui

/** 一次「有新版本」的信息：版本号、改动点、下载地址、是否强制更新。 */
data class UpdateInfo(
    val version: String,
    val notes: List<String>,
    val url: String,
    val must: Boolean,
)
