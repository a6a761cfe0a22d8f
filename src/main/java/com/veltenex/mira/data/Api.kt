package com.veltenex.mira.data

/** 与服务器的连接中途断开时给用户的提示 */
const val DROPPED = "和服务器的连接断了（网络波动或服务器在更新）。已经说到的内容已保存，发一句「继续」就能接着做"
