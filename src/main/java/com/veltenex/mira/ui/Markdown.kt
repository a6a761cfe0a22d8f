/*
 * Renders a markdown source string as a vertical column, one element for each block that Md.blocks
 * returns, with each Block kind given its own style and spacing. Headings, paragraphs, quotes,
 * bullets and table cells all go through the local Inline helper, which makes url annotations open
 * through the UriHandler when tapped. Code blocks and tables each get their own horizontal scroll
 * state.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Block-level markdown. Tables scroll horizontally. Links are tappable and open through the UriHandler. */
@Composable
fun Markdown(src: String, modifier: Modifier = Modifier) {
    // Read once per composition and captured by every click lambda that Inline creates.
    val handler = LocalUriHandler.current
    // Every other style is a copy of this one with overrides, so a change here reaches all blocks.
    val body = TextStyle(color = C.ink, fontSize = 15.sp, lineHeight = 23.sp)

    // Inline text; clickable only when it contains url annotations
    @Composable
    fun Inline(s: String, style: TextStyle = body, modifier: Modifier = Modifier) {
        val annotated = Md.inline(s)
        // The range 0 to length collects every url annotation, and the result only decides between
        // Text and ClickableText.
        val links = annotated.getStringAnnotations("url", 0, annotated.length)
        // In the clickable branch, pos is the tapped character offset, and the range pos to pos
        // picks the annotation covering it, so a tap outside a link does nothing.
        if (links.isEmpty()) Text(annotated, modifier, style = style)
        else ClickableText(annotated, modifier, style) { pos ->
            annotated.getStringAnnotations("url", pos, pos).firstOrNull()?.let { handler.openUri(it.item) }
        }
    }

    Column(modifier) {
        // The first block gets no top gap, so a heading at index 0 is padded 4dp and a later one
        // 10dp.
        Md.blocks(src).forEachIndexed { i, b ->
            val gap = if (i == 0) 0.dp else 6.dp
            when (b) {
                is Block.Heading -> Inline(b.text,
                    body.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                    Modifier.padding(top = gap + 4.dp))
                is Block.Para -> Inline(b.text,
                    if (Md.isNext(b.text)) body.copy(fontWeight = FontWeight.Bold) else body,
                    Modifier.padding(top = gap))
                is Block.Quote -> Inline(b.text,
                    body.copy(color = C.ink2),
                    Modifier.padding(start = 8.dp, top = gap))
                is Block.Bullet -> Row(Modifier.padding(top = 3.dp)) {
                    // Bullets use a fixed 3dp top padding instead of gap, and the 18dp minimum
                    // keeps text after short marks aligned.
                    Text(b.mark, Modifier.widthIn(min = 18.dp), style = body)
                    Inline(b.text)
                }
                is Block.Code -> Text(b.text,
                    Modifier.padding(top = gap).horizontalScroll(rememberScrollState()),
                    style = body.copy(fontSize = 13.sp, fontFamily = FontFamily.Monospace))
                // Rule is matched without is, so it is a single object rather than a class.
                Block.Rule -> Text("—", Modifier.padding(top = gap), color = C.muted)
                is Block.Table -> Column(Modifier.padding(top = gap).horizontalScroll(rememberScrollState())) {
                    // Row index 0 is styled SemiBold as the header row.
                    b.rows.forEachIndexed { r, cells ->
                        Row {
                            // Each cell is clamped to between 72dp and 180dp wide.
                            cells.forEach { cell ->
                                Inline(cell,
                                    body.copy(fontSize = 13.sp,
                                        fontWeight = if (r == 0) FontWeight.SemiBold else FontWeight.Normal),
                                    Modifier.widthIn(min = 72.dp, max = 180.dp).padding(end = 12.dp, bottom = 4.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
