/*
 * Holds process-wide objects: a cross-thread foreground flag, a lazily built token store, an API
 * client built on it, and a notice flow.
 */
package com.veltenex.mira

import android.app.Application
import com.veltenex.mira.data.Api
import com.veltenex.mira.data.PhoneNotice
import com.veltenex.mira.data.SecureTokenStore
import com.veltenex.mira.data.TokenStore
import kotlinx.coroutines.flow.MutableSharedFlow

class MiraApp : Application() {
    @Volatile var foreground = false
    val store: TokenStore by lazy { SecureTokenStore(this) }
    val api by lazy { Api(store) }
    /**
     * The extra buffer of 16 lets emitters proceed without waiting until 16 notices are pending
     * for slow collectors.
     */
    val reports = MutableSharedFlow<PhoneNotice>(extraBufferCapacity = 16)
}
