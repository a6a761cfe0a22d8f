package com.veltenex.mira.ui

/** Acciones de cuenta; por defecto no hacen nada. */
class AccountHooks(
    val changePassword: (String, String, () -> Unit) -> Unit = { _, _, _ -> },
    val delete: (String) -> Unit = { },
)
