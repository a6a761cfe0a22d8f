/*
 * Declares the private constant MIN_SPOKEN, visible only within this file.
 */
package com.veltenex.mira.ui

private const val MIN_SPOKEN = 12800
