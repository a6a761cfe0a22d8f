package com.veltenex.mira.voice

/**
 * 麦克风相关的错误（打不开、被别的应用占着、录音出错等）。
 */
class MicError(message: String) : Exception(message)
