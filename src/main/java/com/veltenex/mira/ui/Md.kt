/*
 * The small markdown reader behind ui/Markdown: blocks splits a reply into headings, paragraphs,
 * quotes, bullets, fenced code, rules and pipe tables; inline turns **bold**, `code` and
 * [text](url) links into an AnnotatedString whose links carry "url" annotations. isNext tells a
 * paragraph that proposes the next step.
 */
package com.veltenex.mira.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/**
 * Line-based parsing: each trimmed line is matched against the block starters in a fixed order.
 * Lines that match none are gathered into a paragraph.
 */
internal object Md {
    /**
     * Group 1 is the marker (-, *, • or a number followed by . or )), and group 2 is the item
     * text. A marker needs whitespace after it, so "---" and "**bold**" are not bullets.
     */
    private val bullet = Regex("""^\s*([-*•]|\d+[.)])\s+(.*)""")
    /**
     * The three alternatives are bold (group 1), inline code (group 2) and a link with a label
     * (group 3) and a URL without spaces (group 4).
     */
    private val token = Regex("""\*\*(.+?)\*\*|`([^`]+)`|\[([^\]]+)]\(([^)\s]+)\)""")

    fun isNext(text: String) = text.startsWith("下一步") || text.startsWith("→")

    fun blocks(src: String): List<Block> {
        val out = mutableListOf<Block>()
        // Carriage returns are stripped so that CRLF text splits into the same lines as LF text.
        val lines = src.replace("\r", "").lines()
        var i = 0
        while (i < lines.size) {
            val l = lines[i].trim()
            when {
                l.isEmpty() -> i++
                l.startsWith("```") -> {
                    val code = mutableListOf<String>(); i++
                    while (i < lines.size && !lines[i].trim().startsWith("```")) code += lines[i++]
                    // This step skips the closing fence line.
                    i++; out += Block.Code(code.joinToString("\n"))
                }
                l.startsWith("#") -> { out += Block.Heading(l.trimStart('#').trim()); i++ }
                l.startsWith(">") -> { out += Block.Quote(l.removePrefix(">").trim()); i++ }
                // Only a line made entirely of three or more -, * or _ becomes a rule. Paragraph
                // gathering does not stop at such a line.
                l.matches(Regex("""^(-{3,}|\*{3,}|_{3,})$""")) -> { out += Block.Rule; i++ }
                l.startsWith("|") -> {
                    val rows = mutableListOf<List<String>>()
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        // Leading and trailing pipes are removed before splitting, so "| a | b |"
                        // gives the cells ["a", "b"].
                        val cells = lines[i++].trim().trim('|').split('|').map { it.trim() }
                        // the |---|---| line under the header carries no text
                        if (cells.all { it.matches(Regex("""^:?-+:?$""")) }) continue
                        rows += cells
                    }
                    out += Block.Table(rows)
                }
                bullet.matches(l) -> {
                    val m = bullet.find(l)!!
                    // The - and * markers are drawn as •. Numbered markers such as "2)" are kept
                    // as written.
                    val mark = m.groupValues[1].let { if (it in setOf("-", "*")) "•" else it }
                    out += Block.Bullet(m.groupValues[2], mark); i++
                }
                else -> {
                    val para = mutableListOf(l); i++
                    while (i < lines.size && lines[i].isNotBlank() && !startsBlock(lines[i].trim())) para += lines[i++].trim()
                    out += Block.Para(para.joinToString("\n"))
                }
            }
        }
        return out
    }

    private fun startsBlock(l: String) =
        l.startsWith("```") || l.startsWith("#") || l.startsWith(">") || l.startsWith("|") || bullet.matches(l)

    /**
     * Text between matches is copied unchanged. Each match is replaced by its styled inner text,
     * without the markdown marks.
     */
    fun inline(s: String): AnnotatedString = buildAnnotatedString {
        var at = 0
        for (m in token.findAll(s)) {
            append(s.substring(at, m.range.first))
            // Groups that did not take part in the match come out as empty strings. A non-empty
            // group picks the branch, and a link is the remaining case.
            val (bold, code, label, url) = m.destructured
            when {
                bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
                code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = C.soft)) { append(code) }
                else -> {
                    // The "url" annotation covers exactly the label's characters, so a tap can
                    // look up the link at the tapped offset.
                    pushStringAnnotation("url", url)
                    withStyle(SpanStyle(color = C.tealDark, textDecoration = TextDecoration.Underline)) { append(label) }
                    pop()
                }
            }
            // Copying resumes just after the match.
            at = m.range.last + 1
        }
        append(s.substring(at))
    }
}
