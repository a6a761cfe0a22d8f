/*
 * Holds editable form-field models in Compose snapshot state, so UI that reads their values
 * recomposes when those values change. Num keeps the raw typed text and derives a clamped integer
 * each time it is read. Checks and Chips stage input in draft, and add() commits the trimmed draft
 * and then clears it.
 */
package com.veltenex.mira.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 编辑表单的字段定义。 */
sealed class Field(val key: String, val label: String) {
    /** 开关字段。`text` 是开关旁显示的文案，由创建处传入。 */
    class Toggle(key: String, label: String, init: Boolean, val text: String) :
        Field(key, label) { var value by mutableStateOf(init) }

    /** 文本框字段：[lines] 为显示行数，[hint] 为占位提示。 */
    class Text(key: String, label: String, init: String, val lines: Int = 1,
               val secret: Boolean = false, val hint: String = "") :
        Field(key, label) { var value by mutableStateOf(init) }

    /** 数字字段：初值与 [value] 都钳到 [min, max]，[text] 解析失败时 [value] 取 [min]。 */
    class Num(key: String, label: String, init: Int, val min: Int, val max: Int,
              val unit: String = "") :
        Field(key, label) {
        /**
         * Raw text lets the user type partial or out-of-range input; only the initial value is
         * clamped, e.g. init 150 with max 100 gives "100".
         */
        var text by mutableStateOf(init.coerceIn(min, max).toString())
        /**
         * Recomputed on every read: "abc" yields min, and "250" with max 100 yields 100.
         */
        val value: Int get() = text.toIntOrNull()?.coerceIn(min, max) ?: min
    }

    /** 单选字段：[value] 为 [options] 中的一项。 */
    class Pick(key: String, label: String, init: String, val options: List<String>) :
        Field(key, label) { var value by mutableStateOf(init) }

    /** 多选字段。[picked] 只保留 [options] 中存在的初值；
     *  [add] 把 [draft] 补进可选项并选中。 */
    class Checks(key: String, label: String, options: List<String>, init: List<String>,
                 val mine: List<String> = emptyList(), val addable: Boolean = false) :
        Field(key, label) {
        val options = androidx.compose.runtime.mutableStateListOf<String>().apply { addAll(options) }
        /**
         * Inside this initializer `options` is the constructor parameter, so init ["a","z"] with
         * options ["a","b"] picks only ["a"].
         */
        val picked = androidx.compose.runtime.mutableStateListOf<String>().apply { addAll(init.filter { options.contains(it) }) }
        var draft by mutableStateOf("")
        fun add() {
            // A blank draft is cleared and nothing is added; "  x " becomes "x".
            val t = draft.trim().ifEmpty { null } ?: run { draft = ""; return }
            // Adding an option that already exists only selects it, so neither list gets
            // duplicates.
            if (!options.contains(t)) options.add(t)
            if (!picked.contains(t)) picked.add(t)
            draft = ""
        }
    }

    /** 标签列表字段。 */
    class Chips(key: String, label: String, init: List<String>, val hint: String = "添加…") :
        Field(key, label) {
        val values = androidx.compose.runtime.mutableStateListOf<String>().apply { addAll(init) }
        var draft by mutableStateOf("")
        fun add() {
            val t = draft.trim().ifEmpty { null } ?: run { draft = ""; return }
            // A duplicate tag is ignored, but the draft is still cleared.
            if (!values.contains(t)) values.add(t)
            draft = ""
        }
    }

    /** 只读说明条，key 为空。 */
    class Info(label: String, val text: String) : Field("", label)
}
