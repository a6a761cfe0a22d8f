/*
 * Serializable wrapper that holds a list of Row values under the key messages.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

@Serializable data class RowList(val messages: List<Row>)
