/*
 * Renders a side panel describing the activity of the currently open conversation, with a header
 * whose close button calls onClose. The body shows one of three states: a static placeholder when
 * nothing is open, a spinner while ui.activity is still null, or a lazy list of cards built from
 * that activity. TaskCard shows the task's counts, a progress bar and a day counter, and tapping
 * it toggles a detail section. Its expansion and stop-confirmation flags are local state keyed to
 * the task, and the callbacks are only handed down to child composables.
 */
package com.veltenex.mira.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import com.veltenex.mira.data.Activity
import com.veltenex.mira.data.MarketingTask
import com.veltenex.mira.data.SearchTask
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ActivityPanel(ui: UiState, onClose: () -> Unit, onAsk: (String) -> Unit, onControl: (String, String) -> Unit, onToggle: (String, Boolean) -> Unit) {
    // The insets padding comes after the background, so the page colour fills behind the system
    // bars while the content stays clear of them.
    Column(Modifier.fillMaxHeight().background(C.page).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(Modifier.fillMaxWidth().padding(start = 18.dp, top = 6.dp, end = 4.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("活动", color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // A reports item shows a fixed label instead of its title, and with nothing open a
                // fixed new-conversation label is shown; long titles are cut to one line.
                Text(ui.open?.let { if (it.isReports) "Mira 汇报" else it.title } ?: "新对话", color = C.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, "", tint = C.ink2) }
        }
        // Read once, so the null check and every card below use the same value.
        val activity = ui.activity
        // Order matters: with no open item the placeholder wins even if an activity exists, and
        // the spinner shows only while an open item's activity is missing.
        when {
            ui.open == null -> Column(Modifier.padding(12.dp)) {
                Panel("搜索任务") { Text("Mira 还没有开始这项搜索。", color = C.ink2, fontSize = 13.5.sp) }
            }
            activity == null -> Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.frame)
            }
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The task card is never highlighted here; with no task, the activity summary is
                // shown in a plain panel.
                if (activity.tasks.isEmpty()) item { Panel("搜索任务") { Prose("Mira 还没有开始这项搜索。") } }
                items(activity.tasks.size) { TaskCard(activity.tasks[it], false, onControl, onAsk) }
                // Without a marketing task, a hint panel replaces the sender controls, which are
                // the only receiver of onToggle.
                item { if (activity.marketing.isNotEmpty()) SenderPanel(activity.marketing, onToggle) else Panel("发信账号") { Prose("为这项任务连接邮件账号后，Mira 才能开始发送。") } }
                item { ProgressPanel(activity) }
                // The recent and event panels are added only when their lists have entries, while
                // the progress panel is always present.
                if (activity.recent.isNotEmpty()) item { RecentPanel(activity) }
                if (activity.events.isNotEmpty()) item { EventsPanel(activity) }
            }
        }
    }
}

/**
 * Card shell with a bold title row, an optional text action given as a label and click handler,
 * then the caller's content spaced 10 dp apart.
 */
@Composable private fun Panel(title: String, action: Pair<String, () -> Unit>? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.card).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Clip comes before clickable so the ripple stays inside the rounded corners, and
            // padding comes after it so the padded area is clickable too.
            action?.let { Text(it.first, Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = it.second).padding(horizontal = 6.dp, vertical = 4.dp), color = C.ink2, fontSize = 12.5.sp) }
        }
        content()
    }
}
@Composable private fun Prose(text: String) = Text(text, color = C.ink2, fontSize = 13.sp, lineHeight = 20.sp)

@Composable private fun TaskCard(task: com.veltenex.mira.data.SearchTask, highlighted: Boolean, onControl: (String, String) -> Unit, onAsk: (String) -> Unit) {
    // Expansion resets to collapsed whenever a different task id is shown.
    var expanded by remember(task.id) { mutableStateOf(false) }
    // Also keyed on status, so a pending stop confirmation is dropped as soon as the task's status
    // changes.
    var confirmStop by remember(task.id, task.status) { mutableStateOf(false) }
    val title = if (highlighted) Color.White else C.ink
    val meta = if (highlighted) Color(0xFFA9ADB5) else C.muted
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (highlighted) C.frame else C.soft)
            .clickable { expanded = !expanded }.padding(14.dp).animateContentSize(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(task.title, Modifier.weight(1f), color = title, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            TaskPill(task.status, highlighted)
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Bottom) {
            Text("${task.added}", color = title, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(" / ${task.target} 个客户", color = meta, fontSize = 12.sp, modifier = Modifier.padding(bottom = 5.dp))
        }
        // Share of the target reached, clamped to 0..1: 30 of 120 gives 0.25, and 150 of 120 gives
        // 1. A target of 0 gives 0 instead of dividing by zero.
        val progress = if (task.target > 0) (task.added.toFloat() / task.target).coerceIn(0f, 1f) else 0f
        Box(Modifier.padding(top = 8.dp).fillMaxWidth().height(5.dp).clip(CircleShape).background(if (highlighted) Color(0xFF34363B) else C.line)) {
            Box(Modifier.fillMaxWidth(progress).fillMaxHeight().clip(CircleShape).background(C.teal))
        }
        Row(Modifier.padding(top = 8.dp)) {
            // A running task counts the current day as well; never past the planned day count.
            val day = (task.days_done + if (task.status == "done") 0 else 1).coerceAtMost(task.days)
            Text("第 $day / ${task.days} 天", Modifier.weight(1f), color = meta, fontSize = 12.sp)
            // An error of "nokey" replaces today's count with a waiting message.
            Text(if (task.error == "nokey") "等待搜索服务" else "今日 +${task.today}", color = meta, fontSize = 12.sp)
        }
        // The detail gets the current confirmation flag and a callback that can only set it; the
        // flag clears only through the remember keys above.
        if (expanded) TaskDetail(task, highlighted, title, meta, confirmStop, { confirmStop = true }, onControl, onAsk)
    }
}

private val STATUS = mapOf(
    "queued" to "排队中", "running" to "进行中", "paused" to "已暂停", "failed" to "出错了", "done" to "已完成", "stopped" to "已停止",
)

@Composable private fun TaskPill(status: String, highlighted: Boolean) {
    val fg = when (status) { "running", "queued" -> C.teal; "failed" -> C.crit; "paused" -> C.orange; else -> C.muted }
    Text(STATUS[status] ?: status, Modifier.clip(RoundedCornerShape(20.dp)).background(if (highlighted) Color(0xFF34363B) else C.card)
        .padding(horizontal = 8.dp, vertical = 3.dp), color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

/** The task's actions: pause or resume, stop after a second tap, and ask Mira about it. */
@Composable private fun TaskDetail(
    task: SearchTask, highlighted: Boolean, title: Color, meta: Color, confirmStop: Boolean,
    askStop: () -> Unit, onControl: (String, String) -> Unit, onAsk: (String) -> Unit,
) {
    Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (task.error.isNotBlank() && task.error != "nokey") Text(task.error, color = C.crit, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            @Composable fun Act(label: String, onClick: () -> Unit) = Text(label,
                Modifier.clip(RoundedCornerShape(10.dp)).background(if (highlighted) Color(0xFF34363B) else C.card)
                    .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp), color = title, fontSize = 12.5.sp)
            if (task.status == "running" || task.status == "queued") Act("暂停") { onControl(task.id, "pause") }
            if (task.status == "paused" || task.status == "failed") Act("继续") { onControl(task.id, "resume") }
            if (task.active) Act(if (confirmStop) "确定停止？" else "停止") { if (confirmStop) onControl(task.id, "stop") else askStop() }
            Act("问问 Mira") { onAsk("「${task.title}」这项搜索任务现在怎么样了？") }
        }
        if (confirmStop) Text("停止后这项任务不会再找新客户。", color = meta, fontSize = 11.5.sp)
    }
}

/** Automatic mailing: each marketing task with its window, today's count and an on/off switch. */
@Composable private fun SenderPanel(tasks: List<MarketingTask>, onToggle: (String, Boolean) -> Unit) = Panel("自动发信") {
    tasks.forEach { m ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(m.name.ifBlank { "营销任务" }, color = C.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                Text("${m.mailbox} · ${m.hour_from}:00–${m.hour_to}:00 · 今日 ${m.sent_today}/${m.daily_limit}", color = C.muted, fontSize = 12.sp)
            }
            Switch(m.enabled, { onToggle(m.id, it) }, colors = SwitchDefaults.colors(checkedTrackColor = C.teal))
        }
    }
}

@Composable private fun ProgressPanel(a: Activity) = Panel("今天") {
    Row {
        listOf("新客户" to a.today.customers, "已发信" to a.today.sent, "回复" to a.today.replies).forEach { (label, n) ->
            Column(Modifier.weight(1f)) {
                Text("$n", color = C.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(label, color = C.muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable private fun RecentPanel(a: Activity) = Panel("最近找到") {
    a.recent.forEach { c ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Initials(c.name, 30)
            Column(Modifier.padding(start = 10.dp)) {
                Text(c.name, color = C.ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listOf(c.country, c.industry).filter { it.isNotBlank() }.joinToString(" · "), color = C.muted, fontSize = 11.5.sp)
            }
        }
    }
}

@Composable private fun EventsPanel(a: Activity) = Panel("动态") {
    a.events.forEach { e ->
        Row {
            Text(localTime(e.at), Modifier.padding(end = 10.dp), color = C.muted, fontSize = 12.sp)
            Text(e.text, color = C.ink2, fontSize = 12.5.sp, lineHeight = 18.sp)
        }
    }
}
