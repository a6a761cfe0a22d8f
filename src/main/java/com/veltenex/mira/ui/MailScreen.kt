/*
 * Shows mail-sending statistics for a chosen time range: a row of range chips at the top, then a
 * scrolling list of cards built from `ui.stats`. The screen does not load data itself. Tapping a
 * chip only calls `onRange` with a day count, and the highlight moves once the caller changes
 * `ui.statsDays`. While `ui.stats` is null only a spinner is shown. Otherwise the overview, trend,
 * country and (when present) intent cards render in that order, each inside the shared `Board`
 * frame or its own dark panel, with `pct` formatting every fraction.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltenex.mira.data.CountryCount
import com.veltenex.mira.data.MailStats
import com.veltenex.mira.data.Trend
import kotlin.math.roundToInt

/**
 * Each chip pairs a day count with its label. The chip whose count equals `ui.statsDays` is
 * highlighted, and 0 is the value passed for the all-time option.
 */
private val RANGES = listOf(7 to "近 7 天", 30 to "近 30 天", 90 to "近 90 天", 0 to "全部")

// ──────────────── 邮件情况 ────────────────
//
// 看发信data：发了多少、回了多少、回复率、每天的走势、发往哪几个国家、回复带不带意向。

@Composable
fun MailScreen(ui: UiState, loading: Boolean, onMenu: () -> Unit, onRange: (Int) -> Unit) {
    // The header column (title bar plus chips) always renders, even while stats are loading, so
    // the range can be changed at any time.
    Column(Modifier.fillMaxSize().background(C.page)) {
        Column(Modifier.background(C.card)) {
            PageBar(title = "邮件情况", onIcon = onMenu, trailing = if (loading) "加载中…" else "")
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chips scroll horizontally, so the labels never have to fit the screen width.
                RANGES.forEach { (days, label) ->
                    val on = ui.statsDays == days
                    Text(
                        label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (on) C.frame else C.soft)
                            .clickable { onRange(days) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        color = if (on) Color.White else C.ink2,
                        fontSize = 13.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }

        val st = ui.stats
        // `return@Column` leaves only the outer Column's content lambda, skipping the list while
        // the header stays composed.
        if (st == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.frame)
            }
            return@Column
        }

        LazyColumn(
            Modifier.windowInsetsPadding(WindowInsets.navigationBars),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Overview(st) }
            item { TrendCard(st.trend) }
            item { CountryCard(st.countries) }
            // The intent card appears only if at least one intent count is positive, so replies
            // with no classification at all show no breakdown.
            if (st.intents.values.sum() > 0) item { IntentCard(st.intents, st.totals.replied) }
            // This note is appended after the other cards rather than replacing them, so
            // zero-valued cards still show above it.
            if (st.totals.sent == 0) item(content = MailScreenSlots.nothingSentNote)
        }
    }
}

// 一块卡：标题行（可带副标题）加下面的内容。
@Composable
private fun Board(title: String, sub: String = "", content: @Composable ColumnScope.() -> Unit) {
    // Every card shares this frame: rounded, padded, and with 12dp between the title row and each
    // child of `content`.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(C.card).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(title, Modifier.weight(1f), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (sub.isNotEmpty()) Text(sub, color = C.muted, fontSize = 11.5.sp)
        }
        content()
    }
}

/**
 * Takes a fraction, not a percent, and rounds to one decimal by scaling to tenths. For example,
 * 0.1234 → 123 → "12.3%", and 0.25 → "25.0%" → "25%". Values at or below zero give "0%", and
 * anything positive under 0.001 gives "<0.1%".
 */
private fun pct(x: Double): String =
    if (x <= 0.0) "0%" else if (x < 0.001) "<0.1%" else "${(x * 1000).roundToInt() / 10.0}%".replace(".0%", "%")

// ─ 总览：大数字 + 回复率圈 ─
@Composable
internal fun Overview(st: MailStats) {
    // `reply_rate` is read as a 0..1 fraction both for the ring sweep and for `pct`.
    val t = st.totals
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.frame).padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(104.dp).semantics { contentDescription = "回复率 ${pct(t.reply_rate)}" },
                contentAlignment = Alignment.Center,
            ) {
                // The stroke is centred on the arc's path, so the oval is inset by half the stroke
                // width on each side to keep the ring inside the 104dp box. A full grey ring is
                // drawn first, then the teal arc over it, starting at 12 o'clock (-90°) and
                // sweeping clockwise by rate×360, clamped to 0..360. For example, 0.25 sweeps 90°.
                Canvas(Modifier.fillMaxSize()) {
                    val w = 10.dp.toPx()
                    val inset = w / 2
                    val oval = androidx.compose.ui.geometry.Size(size.width - w, size.height - w)
                    drawArc(Color(0xFF34363B), 0f, 360f, false,
                        topLeft = androidx.compose.ui.geometry.Offset(inset, inset),
                        size = oval, style = Stroke(width = w))
                    drawArc(C.teal, -90f, (360f * t.reply_rate.toFloat()).coerceIn(0f, 360f), false,
                        topLeft = androidx.compose.ui.geometry.Offset(inset, inset),
                        size = oval, style = Stroke(width = w, cap = StrokeCap.Round))
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(pct(t.reply_rate), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("回复率", color = Color(0xFFA9ADB5), fontSize = 11.sp)
                }
            }
            Column(Modifier.padding(start = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Big(t.sent, "封已发出")
                Big(t.replied, "封收到回复")
                Big(t.reached, "家客户触达")
            }
        }
        Row(
            Modifier.padding(top = 16.dp).fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(Color(0xFF25272B)).padding(vertical = 10.dp),
        ) {
            Small(t.failed, "没发出", Modifier.weight(1f))
            Small(t.bounced, "退信", Modifier.weight(1f))
            // Delivery rate is sent / (sent + failed + bounced). For example, 90 sent, 6 failed
            // and 4 bounced give 90/100 → "90%". A zero total shows "0%" instead of dividing by
            // zero.
            SmallText(
                pct(if ((t.sent + t.failed + t.bounced) > 0) t.sent.toDouble() / (t.sent + t.failed + t.bounced) else 0.0),
                "送达率",
                Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun Big(n: Int, label: String) = Row(verticalAlignment = Alignment.Bottom) {
    // The count and its label sit on a shared bottom edge, and the 3dp bottom padding lifts the
    // smaller label text.
    Text("$n", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text(" $label", Modifier.padding(bottom = 3.dp), color = Color(0xFFA9ADB5), fontSize = 12.sp)
}

@Composable
private fun Small(n: Int, label: String, modifier: Modifier) = SmallText("$n", label, modifier)

@Composable
private fun SmallText(value: String, label: String, modifier: Modifier) =
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = Color(0xFFA9ADB5), fontSize = 11.sp)
    }

// ─ 走势：一根根柱子，每根里面两段——发出（深）+ 回复（绿） ─
@Composable
internal fun TrendCard(trend: Trend) {
    // A `by` value of "month" switches both the title and the axis labels (see `shortLabel`) to
    // monthly wording.
    Board(title = if (trend.by == "month") "每月发送" else "每天发送", sub = "黑：发出　绿：回复") {
        val pts = trend.points
        // The scale is floored at 1 so an empty list or all-zero days never divide by zero. The
        // visible "max" text still shows the real peak, which may be 0.
        val max = maxOf(1, pts.maxOfOrNull { it.sent } ?: 0)
        Text("最多 ${pts.maxOfOrNull { it.sent } ?: 0} 封", color = C.muted, fontSize = 11.sp)
        Canvas(Modifier.fillMaxWidth().height(130.dp).semantics {
            contentDescription = "发送趋势：${pts.sumOf { it.sent }} 封发出，${pts.sumOf { it.replied }} 封回复"
        }) {
            if (pts.isEmpty()) return@Canvas
            // Each point gets an equal slot of the width, and its bar fills 62% of that slot,
            // centred, but never less than 1.5px. The corner radius is capped at half the bar
            // width so narrow bars stay valid rounded rects.
            val bw = size.width / pts.size
            val w = (bw * 0.62f).coerceAtLeast(1.5f)
            val corner = CornerRadius(kotlin.math.min(w / 2, 3.dp.toPx()))
            drawLine(C.line, androidx.compose.ui.geometry.Offset(0f, size.height),
                androidx.compose.ui.geometry.Offset(size.width, size.height), 1.dp.toPx())
            pts.forEachIndexed { i, p ->
                val x = i * bw + (bw - w) / 2
                // Both segments grow up from the baseline on the same scale, and replied is drawn
                // after sent so it overlays the lower part of the sent bar. For example, with max
                // 20, a 130px height, sent 10 and replied 3, the heights are 65px and 19.5px.
                val sh = size.height * p.sent / max
                val rh = size.height * p.replied / max
                // Zero values are skipped, so no zero-height rect is drawn.
                if (p.sent > 0) drawRoundRect(C.frame, androidx.compose.ui.geometry.Offset(x, size.height - sh),
                    androidx.compose.ui.geometry.Size(w, sh), corner)
                if (p.replied > 0) drawRoundRect(C.teal, androidx.compose.ui.geometry.Offset(x, size.height - rh),
                    androidx.compose.ui.geometry.Size(w, rh), corner)
            }
        }
        // 只标首尾和中间。
        if (pts.isNotEmpty()) {
            // The first label takes a weighted half, then the middle label, then a weighted spacer
            // pushes the last label to the right edge. A middle label appears only with more than
            // two points, at index size/2; for example, 7 points gives index 3.
            Row(verticalAlignment = Alignment.Top) {
                Text(shortLabel(trend, pts.first().label), Modifier.weight(1f), color = C.muted, fontSize = 11.sp)
                if (pts.size > 2) Text(shortLabel(trend, pts[pts.size / 2].label), color = C.muted, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text(shortLabel(trend, pts.last().label), color = C.muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Monthly labels pass through unchanged. Other labels lose their first five characters and have
 * '-' swapped for '/', so a label shaped like YYYY-MM-DD becomes MM/DD.
 */
private fun shortLabel(trend: Trend, label: String): String =
    if (trend.by == "month") label else label.drop(5).replace('-', '/')

// ─ 国家：各国发了多少封、回复率多少 ─
@Composable
internal fun CountryCard(countries: List<CountryCount>) {
    Board(title = "发往哪些国家", sub = "封数 · 回复率") {
        // The empty text is shown alongside the loop, which simply draws nothing for an empty
        // list.
        if (countries.isEmpty()) Text("还没有", color = C.muted, fontSize = 13.sp)
        // Bars are scaled to the largest country rather than the total, so the top country always
        // fills its track. The floor of 1 avoids dividing by zero.
        val max = maxOf(1, countries.maxOfOrNull { it.sent } ?: 0)
        countries.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.country, Modifier.width(72.dp), color = C.ink, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // 按发信量占最大值的比例画的柱子。
                Box(Modifier.weight(1f).height(10.dp).clip(CircleShape).background(C.soft)) {
                    // The fill width is sent/max of the track. For example, max 40 and sent 10
                    // fill a quarter. The unrecognised bucket is drawn muted so it stands apart
                    // from real countries.
                    Box(
                        Modifier.fillMaxWidth(c.sent.toFloat() / max).fillMaxHeight()
                            .clip(CircleShape)
                            .background(if (c.country == "未识别") C.muted else C.frame),
                    )
                }
                Text("${c.sent}", Modifier.padding(start = 10.dp).width(34.dp),
                    color = C.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // The per-country reply rate is replied/sent, falling back to "0%" when nothing
                // was sent. Teal text marks countries with at least one reply.
                Text(
                    pct(if (c.sent > 0) c.replied.toDouble() / c.sent else 0.0),
                    Modifier.width(44.dp),
                    color = if (c.replied > 0) C.tealDark else C.muted,
                    fontSize = 12.sp,
                )
            }
        }
        // The footnote explaining the unrecognised bucket appears only when that bucket is in the
        // list.
        if (countries.any { it.country == "未识别" }) {
            Text(
                "「未识别」是客户资料里没写国家、邮箱后缀也看不出国家的（比如 .com）",
                color = C.muted, fontSize = 11.sp, lineHeight = 16.sp,
            )
        }
    }
}

// ─ 回复是什么意思 ─
@Composable
internal fun IntentCard(intents: Map<String, Int>, replied: Int) {
    Board(title = "回复分类", sub = "共 $replied 封回复") {
        // Maps the four intent keys to labels and colours, and any key missing from the map counts
        // as 0. Keys other than these four are not shown.
        val parts = listOf(
            Triple("有兴趣（问价、要样品）", intents["high"] ?: 0, C.teal),
            Triple("一般回复", intents["general"] ?: 0, C.ink2),
            Triple("说不需要", intents["reject"] ?: 0, C.orange),
            Triple("要求退订", intents["unsubscribe"] ?: 0, C.crit),
        )
        val known = parts.sumOf { it.second }
        // Replies not covered by the four known keys become an unclassified slice, clamped at 0.
        // For example, 10 replies with 7 classified gives 3, and 12 classified gives 0.
        val rest = (replied - known).coerceAtLeast(0)
        val all = parts + Triple("还没分类", rest, C.line)
        // 一根按各类数量分段的条。
        Row(Modifier.fillMaxWidth().height(12.dp).clip(CircleShape)) {
            // Zero counts are filtered out because Compose rejects a weight of 0. Each segment's
            // width is its share of the visible total; for example, counts 3, 5 and 2 give 30%,
            // 50% and 20%.
            all.filter { it.second > 0 }.forEach {
                Box(Modifier.weight(it.second.toFloat()).fillMaxHeight().background(it.third))
            }
        }
        // The legend uses the same filter and order as the bar, so each dot lines up with a
        // visible segment.
        all.filter { it.second > 0 }.forEach { (name, n, color) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(color))
                Text(name, Modifier.padding(start = 8.dp).weight(1f), color = C.ink, fontSize = 13.sp)
                Text("$n 封", color = C.ink2, fontSize = 13.sp)
            }
        }
    }
}
