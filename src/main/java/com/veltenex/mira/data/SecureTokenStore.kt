package com.veltenex.mira.data

import com.veltenex.mira.BuildConfig
import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureTokenStore(context: Context) : TokenStore {

    private val prefs = EncryptedSharedPreferences.create(
        context,
        "mira_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    // The stored server is read back; before one is stored, the build's default is used.
    override var server: String
        get() = prefs.getString("server", null) ?: BuildConfig.DEFAULT_SERVER
        set(v) { prefs.edit().putString("server", v.trim().trimEnd()).apply() }

    override var refresh: String?
        get() = prefs.getString("refresh", null)
        set(v) { prefs.edit().putString("refresh", v).apply() }

    override fun clear() { prefs.edit().remove("refresh").apply() }
}
