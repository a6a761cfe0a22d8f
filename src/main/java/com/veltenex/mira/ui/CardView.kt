/*
 * Draws one action's confirmation card with a header, a body and a footer. The header holds the
 * action name and a status pill. The body is either an editable form or a read-only key/value
 * summary, and the form appears only while the card is pending and not handled on the computer.
 * The footer holds cancel/confirm buttons or a result line. Every field control writes its edits
 * straight back into its Field object. When a button is pressed, decide gathers the arguments,
 * calls onDecide and waits on the returned Job, and a local sending flag keeps the form and
 * buttons disabled until that Job finishes.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// 输入框内文字：行高加宽到字号的 1.5 倍
private val inputText = TextStyle(fontSize = 14.sp, color = C.ink, lineHeight = 21.sp)

/**
 * 确认卡：头是「动作名 + 状态药丸」，身子是可编辑的表单或只读摘要，
 * 底部是取消/确认（待确认时）。
 */
@Composable
fun CardView(card: Item.Card, onDecide: (Item.Card, Boolean, JsonObject) -> Job) {
    // Keyed on actionId, so a card with a different id starts out not sending. While this is true,
    // every field and both buttons are disabled, and the confirm button shows a spinner instead of
    // its label.
    var sending by remember(card.actionId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Only the exact status "pending" counts as undecided; any other value shows the result line
    // instead of buttons.
    val pending = card.status == "pending"
    val deferred = card.card in Labels.COMPUTER_CARDS          // 这类卡片在电脑端确认，不能在手机上改
    // 表单在卡片还能动时才摆着
    val fields = remember(card.actionId, pending) { if (pending && !deferred) cardFields(card.card, card.args) else null }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.card)
            .border(1.dp, C.line, RoundedCornerShape(16.dp)).padding(16.dp),
    ) {
        // 头：动作名 + 状态药丸
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Labels.card(card.card), color = C.ink, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            StatusPill(card.status)
        }

        // fields is null in two cases: the card is no longer pending, or it is deferred. Both fall
        // through to the read-only summary.
        if (fields != null) {
            // 身子：这张卡的表单字段（能填能改，「确认」时一起交）
            Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each field keeps its own edited value; nothing is copied out until confirm calls
                // collectArgs in decide.
                for (f in fields) FieldView(f, enabled = !sending)
            }
        } else {
            // 只读摘要（已定/在电脑上定的卡片）
            for ((k, v) in cardLines(card.card, card.args)) {
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                    // The key column has a minimum width of 68dp, so short keys line their values
                    // up. A long value wraps to at most six lines and then ends in an ellipsis.
                    Text(k, color = C.muted, fontSize = 13.sp,
                        modifier = Modifier.widthIn(min = 68.dp))
                    Text(v, color = C.ink, fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 6)
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        if (pending) {
            if (deferred) {
                Text("这张卡片要在电脑上确认（会写文件或装东西）。打开电脑上的 Mira 就能看到它",
                    color = C.ink2, fontSize = 12.sp)
                // Returning from the Column lambda here skips the note and both buttons for
                // deferred cards. The spacer above is still drawn.
                return@Column
            }
            // 表单的附注（为空就不显示）
            if (fields != null) cardNote(card.card, card.args, fields)
                .takeIf { it.isNotEmpty() }?.let {
                    // The note is recomputed from the live fields on every recomposition, so it
                    // can follow what the user has typed. An empty note draws nothing.
                    Text(it, color = C.muted, fontSize = 12.sp,
                        lineHeight = 17.sp, modifier = Modifier.padding(bottom = 10.dp))
                }
            // 底：取消 / 确认
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // 取消：浅底深字，和确认切开
                Button(
                    onClick = { decide(scope, { sending = it }, onDecide, card, fields, false) }, enabled = !sending,
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = C.soft, contentColor = C.ink),
                ) { Text("取消", fontWeight = FontWeight.SemiBold) }
                // Confirm is enabled only when three things hold: nothing is in flight, the card's
                // args carry no "error" key, and blocked reports false for the current fields.
                // Cancel only needs the first of these.
                val ok = !sending && card.args["error"] == null && !blocked(card.card, fields)
                Button(
                    onClick = { decide(scope, { sending = it }, onDecide, card, fields, true) }, enabled = ok,
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = C.frame),
                ) {
                    // The spinner replaces the label for as long as sending is true, which is from
                    // the tap until onDecide's Job completes.
                    if (sending) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("确认", fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // 结果行。失败时带上原因
            val text = when (card.status) {
                "done" -> "✓ 已确认"
                "failed" -> "没做成" + (card.result?.get("error")?.toString()?.trim('"')?.let { "：$it" } ?: "：未知原因")
                "cancelled" -> "已取消"
                else -> card.status
            }
            // For a failed card the error comes from result, and its JSON text is trimmed of
            // quotes. An error of "\"timeout\"" therefore reads 没做成：timeout, and a missing error
            // gives 没做成：未知原因. Any status outside the three known ones is shown as its raw string.
            Text(text, color = if (card.status == "done") C.tealDark else C.muted, fontSize = 13.sp)
        }
    }
}

/**
 * Sends one decision for the card. approve picks the button, and fields is null when the form was
 * not shown.
 */
private fun decide(scope: CoroutineScope,
    setSending: (Boolean) -> Unit, onDecide: (Item.Card, Boolean, JsonObject) -> Job,
    card: Item.Card, fields: List<Field>?, approve: Boolean,
) {
    // Set before launching, so both buttons are disabled in the same frame as the tap and a second
    // tap cannot start another decision.
    setSending(true)
    scope.launch {
        // 只有「确认」才带上表单内容；「取消」发空对象
        onDecide(card, approve, if (approve && fields != null) collectArgs(card.card, fields) else JsonObject(emptyMap())).join()
        // Reached only after join returns, so the controls stay locked for the whole time the Job
        // started by onDecide runs.
        setSending(false)
    }
}

/** 状态药丸：显示卡片走到哪一步 */
@Composable
private fun StatusPill(status: String) {
    // Any status other than done, failed or pending gets the cancelled look. This differs from the
    // result line, which shows unknown statuses verbatim.
    val (label, bg, fg) = when (status) {
        "done" -> Triple("已确认", C.tealSoft, C.tealDark)
        "failed" -> Triple("失败", C.critSoft, Color(0xFFA12626))
        "pending" -> Triple("待确认", C.orangeSoft, Color(0xFF9A4316))
        else -> Triple("已取消", C.soft, C.ink2)
    }
    // The rounded clip comes before the background, so the fill takes the pill shape; the padding
    // comes after, so it sits inside the fill.
    Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = fg,
        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(bg).padding(horizontal = 9.dp, vertical = 3.dp))
}

/**
 * Focused and unfocused text use the same color. The disabled border is set to match the unfocused
 * one, so a locked form keeps its outline while sending.
 */
@Composable
private fun inputColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = C.ink, unfocusedTextColor = C.ink,
    focusedBorderColor = C.ink, unfocusedBorderColor = C.line,
    disabledBorderColor = C.line,
    cursorColor = C.ink,
)

/** 一个字段：上面灰字标签，下面是控件 */
@Composable
private fun FieldView(f: Field, enabled: Boolean) {
    Column(Modifier.fillMaxWidth()) {
        // Every field kind, Info included, gets the same small label above its control.
        Text(f.label, color = C.ink2, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        // Dispatches on the Field subtype. Each branch writes edits into the field's own mutable
        // properties rather than into local state, so the values survive until decide reads them.
        when (f) {
            is Field.Info -> Text(f.text, color = C.ink, fontSize = 14.sp, lineHeight = 21.sp)

            is Field.Text -> OutlinedTextField(
                value = f.value, onValueChange = { f.value = it }, enabled = enabled,
                singleLine = f.lines == 1, maxLines = f.lines, minLines = if (f.lines > 1) 3 else 1,
                textStyle = inputText,
                placeholder = if (f.hint.isNotEmpty()) ({ Text(f.hint, color = C.muted, fontSize = 13.sp) }) else null,
                visualTransformation = if (f.secret) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = if (f.secret) KeyboardType.Password else KeyboardType.Text),
                shape = RoundedCornerShape(10.dp), colors = inputColors(),
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = f.label },
            )

            is Field.Pick -> PickView(f, enabled)

            is Field.Num -> NumView(f, enabled)

            is Field.Toggle -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(f.text, color = C.ink, fontSize = 14.sp,
                    modifier = Modifier.weight(1f))
                // The switch stores its new state in f.value directly, so the row needs no state
                // of its own.
                Switch(checked = f.value, onCheckedChange = { f.value = it }, enabled = enabled,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = C.frame,
                        uncheckedThumbColor = Color.White, uncheckedTrackColor = C.line,
                        uncheckedBorderColor = C.line))
            }

            is Field.Chips -> ChipsView(f, enabled)

            is Field.Checks -> {
                // Shows each option as a toggleable tag in a wrapping row. Tapping a tag adds it
                // to f.picked or removes it.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (o in f.options) {
                        // on is read during composition. The click handler uses this captured
                        // value to decide between remove and add.
                        val on = o in f.picked
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                .background(if (on) C.soft else Color.Transparent)
                                .border(1.dp, if (on) C.ink else C.line, RoundedCornerShape(8.dp))
                                .clickable(enabled = enabled) { if (on) f.picked.remove(o) else f.picked.add(o) }
                                .padding(start = 4.dp, end = 10.dp)
                                .semantics { contentDescription = (if (on) "已勾选 " else "未勾选 ") + o }) {
                            // onCheckedChange is null, so the box only displays the state. The
                            // whole row's clickable does the toggling, and its semantics supply
                            // the spoken checked or unchecked wording.
                            Checkbox(checked = on, onCheckedChange = null, enabled = enabled,
                                modifier = Modifier.size(32.dp),
                                colors = CheckboxDefaults.colors(checkedColor = C.frame, uncheckedColor = C.muted))
                            Text(o, color = C.ink, fontSize = 13.sp)
                            // Options that are also in f.mine get an extra small tag after their
                            // name.
                            if (o in f.mine) Text("资料里有", color = C.tealDark, fontSize = 11.sp,
                                modifier = Modifier.padding(start = 4.dp).clip(RoundedCornerShape(4.dp))
                                    .background(C.tealSoft).padding(horizontal = 4.dp))
                        }
                    }
                    // The add-type box appears only for addable fields and disappears while
                    // sending, because enabled is then false. Pressing Done hands the draft to
                    // f.add.
                    if (f.addable && enabled) {
                        OutlinedTextField(
                            value = f.draft, onValueChange = { f.draft = it }, singleLine = true, enabled = enabled,
                            textStyle = inputText, placeholder = { Text("加类型…", color = C.muted, fontSize = 13.sp) },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { f.add() }),
                            shape = RoundedCornerShape(10.dp), colors = inputColors(),
                            modifier = Modifier.widthIn(min = 140.dp).semantics { contentDescription = "加类型" },
                        )
                    }
                }
            }
        }
    }
}

/** 能删的列表。自带小输入框，回车就加进去 */
@Composable
private fun ChipsView(f: Field.Chips, enabled: Boolean) {
    // An editable list of values. Each value gets a 32dp × target that removes it, and a trailing
    // input adds new ones.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Loops over a copy of values, so the list read while composing is not the one a × click
        // removes from.
        for (v in f.values.toList()) {
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(C.soft)
                    .padding(start = 10.dp)) {
                Text(v, color = C.ink, fontSize = 13.sp)
                Box(Modifier.size(32.dp).clickable(enabled = enabled) { f.values.remove(v) }
                    .semantics { contentDescription = "删除 $v" }, contentAlignment = Alignment.Center) {
                    Text("×", color = C.muted, fontSize = 15.sp)
                }
            }
        }
        // Newlines are stripped from the draft on every change, so pasted text stays on one line.
        // Done calls f.add, the same as the 添加 link below.
        BasicTextField(
            value = f.draft, onValueChange = { f.draft = it.replace("\n", "") }, singleLine = true, enabled = enabled,
            textStyle = inputText.copy(fontSize = 13.sp), cursorBrush = SolidColor(C.ink),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { f.add() }),
            decorationBox = { inner ->
                Box(Modifier.height(32.dp).clip(RoundedCornerShape(8.dp)).border(1.dp, C.line, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp),
                    contentAlignment = Alignment.CenterStart) { inner() }
            },
            modifier = Modifier.widthIn(min = 110.dp).height(32.dp).semantics { contentDescription = f.hint },
        )
        // The 添加 link shows only once the draft has a non-blank character, and it is disabled
        // together with the rest of the form.
        if (f.draft.isNotBlank()) Text("添加", color = C.tealDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.height(32.dp).clip(RoundedCornerShape(8.dp)).clickable(enabled = enabled) { f.add() }.padding(horizontal = 10.dp, vertical = 6.dp))
    }
}

/** 数字步进：可直接编辑的数值 + 单位，两边 −/+ 键各加减一 */
@Composable
private fun NumView(f: Field.Num, enabled: Boolean) {
    // 上限超过三位数时不摆 −/+ 键，只留数字框直接填
    val big = f.max > 999
    // 可编辑的数字槽：直接打字就能改，只留数字、最多 5 位
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The stepper reads f.value for its bounds but writes f.text. With min 0, max 10 and value
        // 9, tapping + gives (9+1).coerceIn(0,10), which writes "10"; at 10 the + key is then
        // greyed out.
        if (!big) NumStep(enabled, f, "−", "减一", f.value > f.min) { f.text = (f.value + it).coerceIn(f.min, f.max).toString() }
        // Typing keeps digits only and cuts to five characters, so "12a345678" becomes "12345".
        // Unlike the keys, typing applies no min/max clamp.
        BasicTextField(
            value = f.text,
            onValueChange = { v -> f.text = v.filter(Char::isDigit).take(5) },
            enabled = enabled, singleLine = true,
            textStyle = inputText.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
            cursorBrush = SolidColor(C.ink),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            decorationBox = { inner ->
                Box(Modifier.height(40.dp).clip(RoundedCornerShape(10.dp)).background(C.soft).padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center) { inner() }
            },
            modifier = Modifier.padding(horizontal = 6.dp).width(if (big) 90.dp else 64.dp).height(40.dp).semantics { contentDescription = f.label },
        )
        // The + key is shown only when max is at most 999; at max 1000 the key is hidden and the
        // box widens from 64dp to 90dp.
        if (!big) NumStep(enabled, f, "+", "加一", f.value < f.max) { f.text = (f.value + it).coerceIn(f.min, f.max).toString() }
        // The unit text is left out entirely when the unit is empty.
        if (f.unit.isNotEmpty()) Text(f.unit, color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

// 一颗步进键：到头了就变灰、点不动
@Composable
private fun NumStep(enabled: Boolean, f: Field.Num, sign: String, label: String, can: Boolean, delta: (Int) -> Unit) {
    // A step key is tappable only while the form is enabled and the value can still move in that
    // direction. Otherwise its sign is drawn in the line color and clicks are ignored.
    val active = enabled && can
    Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(C.soft)
        .clickable(enabled = active) { delta(if (sign == "+") 1 else -1) }
        .semantics { contentDescription = f.label + label },
        contentAlignment = Alignment.Center,
    ) { Text(sign, color = if (active) C.ink else C.line, fontSize = 18.sp) }
}

/** 下拉选一个：点开菜单，选一项 */
@Composable
private fun PickView(f: Field.Pick, enabled: Boolean) {
    // The menu's open flag belongs to this composable alone. The picked value itself lives in
    // f.value.
    var open by remember { mutableStateOf(false) }
    Box {
        // 一块像输入框的横条：显示现值，点一下展开菜单
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp).clip(RoundedCornerShape(10.dp))
                .border(1.dp, C.line, RoundedCornerShape(10.dp))
                .clickable(enabled = enabled) { open = true }.padding(horizontal = 14.dp)) {
            // A blank value shows the grey placeholder （选一个） instead; the text ends in an ellipsis
            // after one line.
            Text(f.value.ifBlank { "（选一个）" }, color = if (f.value.isBlank()) C.muted else C.ink,
                fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text("▾", color = C.muted, fontSize = 13.sp)
        }
        // The menu is anchored inside the same Box as the bar, so it drops from the bar. Tapping
        // outside it only closes the menu.
        DropdownMenu(expanded = open, onDismissRequest = { open = false },
            containerColor = C.card) {
            // The option equal to the current value is shown semibold. Choosing an option writes
            // it to f.value and closes the menu.
            for (o in f.options) DropdownMenuItem(
                text = {
                    Text(o, color = C.ink, fontSize = 14.sp,
                        fontWeight = if (o == f.value) FontWeight.SemiBold else FontWeight.Normal)
                },
                onClick = { f.value = o; open = false })
        }
    }
}
