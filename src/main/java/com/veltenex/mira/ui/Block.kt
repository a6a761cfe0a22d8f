/*
 * Closed set of renderable block kinds, so a when over Block can cover every case.
 */
package com.veltenex.mira.ui

/** Bloque renderizable. */
sealed interface Block {
    data class Heading(val text: String) : Block
    data class Para(val text: String) : Block
    data class Quote(val text: String) : Block
    data class Code(val text: String) : Block
    data class Bullet(val text: String, val mark: String) : Block
    /**
     * Each inner list is one row of cell texts.
     */
    data class Table(val rows: List<List<String>>) : Block
    /**
     * Carries no data, so one shared instance serves every use.
     */
    data object Rule : Block
}
