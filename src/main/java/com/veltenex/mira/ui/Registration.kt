/*
 * Holds a name and company as an immutable value with data-class equality.
 */
package com.veltenex.mira.ui

data class Registration(
    val name: String,
    val company: String,
)
