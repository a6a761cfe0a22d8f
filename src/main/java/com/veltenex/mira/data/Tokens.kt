package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable
data class Tokens(val access: String, val refresh: String, val user: User)
