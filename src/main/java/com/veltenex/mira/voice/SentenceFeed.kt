/*
 * Turns a text that keeps growing into speakable sentences, incrementally. `next` scans from
 * offset `taken`, `cut` finds the next boundary, and `emit` merges pieces shorter than `minLen`
 * into `carry`. `taken` and `carry` persist between calls, so callers feed successive versions of
 * the same text and call `finish` once it stops growing. A text shorter than `taken` triggers
 * `reset`.
 */
package com.veltenex.mira.voice

/**
 * 把不断长大的文本切成能说出口的句子。
 *
 * 遇到句末标点截一段，攒够一段就交出去，文本还可以继续往后长。
 *
 * 它是增量的、有记忆的：同一段文本喂多少回都不重复，[reset] 之后
 * 已交代过的偏移一概忘掉。
 *
 * 不到 minLen 的段会攒在 [carry]，并进下一段再交出去。
 *
 * 超过 maxLen 没出现句子标点：降级按逗号/顿号切，再不行按长度硬切。
 */
class SentenceFeed(
    /** 超过这个字数没遇到标点，按逗号再不行硬切 */
    private val maxLen: Int = 120,
    /**
     * 每段至少攒到这么长才算一个
     * 低于这条线的攒进 [carry]，不单独发
     */
    private val minLen: Int = 6,
) {
    /** text 里前 [taken] 个字已经切出去说过 / 攒着了 */
    private var taken = 0
    /** 上头攒不满 [minLen] 的尾巴，并进下一段 */
    private var carry = ""

    /** 增量切句。返回这回新切出来的完整句（含标点），不含尾巴 */
    fun next(text: String): List<String> {
        // 文本比已经切过的还短，说明不是追加而是换了一段，从头来
        if (text.length < taken) reset()
        // Example with minLen 6: "你好。今天天气很好！" cuts "你好。" (3 chars, kept in carry), then emits
        // "你好。今天天气很好！".
        val out = ArrayList<String>()
        while (true) {
            val rest = text.substring(taken)
            // Text after the last cut stays unconsumed until more arrives or `finish` is called.
            val cut = cut(rest) ?: break   // 这一轮没新结论
            taken += cut
            emit(rest.substring(0, cut), out)
        }
        return out
    }

    /**
     * text 不再增长了。输出全部剩余的句子 + 尾巴
     *
     * 短尾巴也要说：carry 里攒的那点话，这时候不说就再没机会了。
     * 所以这一处，carry 全放
     */
    fun finish(text: String): List<String> {
        val out = next(text).toMutableList()
        // Whatever `next` left without a boundary becomes the tail.
        val tail = text.substring(taken.coerceAtMost(text.length)).trim()
        // Moving `taken` to the end and clearing `carry` makes a repeated `finish` with the same
        // text emit nothing.
        taken = text.length
        val joined = (carry + tail).trim()
        carry = ""
        if (joined.isNotEmpty()) out.add(joined)
        return out
    }

    /** 换新的一轮 */
    fun reset() { taken = 0; carry = "" }

    /**
     * 产出一个候选，先并 carry，攒不满 [minLen] 就再攒 —— 否则短
     * 段单独成句。拼好后 trim，去掉前后的空白
     */
    private fun emit(piece: String, out: MutableList<String>) {
        val joined = (carry + piece).trim()
        // Length is counted in UTF-16 chars.
        if (joined.length >= minLen) {
            out.add(joined)
            carry = ""
        } else {
            carry = joined
        }
    }

    /** 在 [rest] 里找下一个切口，返回切口之后的长度；没有就返回 null */
    private fun cut(rest: String): Int? {
        var i = 0
        while (i < rest.length) {
            val c = rest[i]

            // 句末标点 —— 最自然的停顿
            if (c in ENDS) return i + 1

            // 英文句号要小心：小数点、网址里也有 .
            // 后面跟着空白才算句末
            if (c == '.') {
                val next = rest.getOrNull(i + 1)
                // "3.14" is not cut, and "end. Next" is. A '.' at the very end waits, because the
                // next char is still unknown.
                if (next != null && next.isWhitespace()) return i + 1
            }

            // 换行
            if (c == '\n' && rest.substring(0, i).isNotBlank()) return i + 1

            // 太长还没遇着句子标点：找个逗号降级；再不行按字数硬切
            if (i + 1 >= maxLen) {
                val takeAt = rest.substring(0, i + 1).let { fwd ->
                    fwd.indexOfLast { it in PAUSES }
                }
                // 最后一个停顿点不超过 minLen 就不用它，按长度切
                if (takeAt > minLen) return takeAt + 1
                return i + 1
            }

            i++
        }
        return null
    }

    private companion object {
        /** 句末标点：中文 + 半角对应 + 省略号 */
        const val ENDS = "。！？!?；;…"
        /** 长句子降级用的停顿点 */
        const val PAUSES = "，,、："
    }
}
