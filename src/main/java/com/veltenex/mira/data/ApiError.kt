package com.veltenex.mira.data

import java.io.IOException

/**
 * 接口错误，携带状态码（0 表示连不上服务器）。
 */
class ApiError(val status: Int, message: String) : IOException(message)
