package com.veltenex.mira.data

/**
 * Durable, app-scoped storage for what survives relaunch: the backend server and the
 * refresh token.
 */
interface TokenStore {
    var server: String
    var refresh: String?
    fun clear()
}
