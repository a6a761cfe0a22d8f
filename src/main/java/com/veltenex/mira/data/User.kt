package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/** Utente Mira. */
@Serializable
data class User(
    val id: String,
    val email: String,
    val name: String = "",
    val org_id: String = "",
    val role: String = "",
    val must_change_password: Boolean = false,
)
