/*
 * Renders a swipeable deck of candidate customer cards for one task and turns drags or button taps
 * into one of four actions: "like", "no", "skip" or "site". DeckView reads a DeckUi snapshot, or
 * an empty default while none exists, and requests the deck through onLoad whenever taskId
 * changes. It draws the second card beneath the first. SwipeCard keeps the drag offset in an
 * Animatable, classifies it with swipeDir, and reports the action on release once the drag passes
 * a distance threshold. A "site" action opens the card's domain locally, while the other three go
 * out through onSwipe; CardFace draws the card details plus a direction stamp, and DeckButton
 * offers the same actions as taps.
 */
package com.veltenex.mira.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltenex.mira.data.DeckCard
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** 按拖动位移算出手势方向。纯函数,好测。 */
fun swipeDir(dx: Float, dy: Float): String =
    if (abs(dx) >= abs(dy)) {
        // Horizontal wins ties because the test is |dx| >= |dy|, so dx=-50, dy=50 gives "no". A dx
        // of exactly 0 also lands here as "no", which is why SwipeCard treats the all-zero offset
        // separately before calling this.
        if (dx > 0) "like" else "no" // 右 like / 左 no
    } else {
        // Screen y grows downward, so a negative dy is an upward drag: dx=10, dy=-80 gives "skip",
        // while dx=10, dy=80 gives "site".
        if (dy < 0) "skip" else "site" // 上 skip / 下 site
    }

/**
 * Holds no deck state of its own: every value shown comes from ui, and every deck change goes out
 * through callbacks carrying taskId, so what is displayed changes only when the caller passes a
 * new ui.
 */
@Composable
fun DeckView(
    taskId: String,
    title: String,
    ui: DeckUi?,
    onLoad: (String) -> Unit,
    onSwipe: (String, String) -> Unit,
    onUndo: (String) -> Unit,
    onNote: (String) -> Unit,
) {
    // Keyed on taskId, so onLoad runs when the view enters composition and again only when the
    // task changes, not on each recomposition caused by a new ui value.
    LaunchedEffect(taskId) { onLoad(taskId) }
    // A null ui falls back to a default DeckUi, so the body can read its fields without null
    // checks before the first load arrives.
    val st = ui ?: DeckUi()
    val uriHandler = LocalUriHandler.current

    // 打开官网;没有域名或打不开时给出提示
    fun openSite(card: DeckCard) {
        if (card.domain.isBlank()) {
            onNote("这家没有官网")
            return
        }
        // The scheme is prepended here, so domain is used as a host without one; any exception
        // thrown by openUri is turned into a note instead of propagating.
        runCatching { uriHandler.openUri("https://" + card.domain) }
            .onFailure { onNote("打不开 ${card.domain}") }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .semantics { contentDescription = "滑一滑「$title」找到的客户" },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "滑一滑这批客户",
                Modifier.weight(1f),
                color = C.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (st.cards.isNotEmpty()) {
                Text("还有 ${st.left} 家", color = C.muted, fontSize = 12.sp)
            }
        }

        // loading is checked first, so a load in progress hides any cards still in the state, and
        // the summary appears only when loading is false and no cards remain.
        if (st.loading) {
            Text(
                "正在拿这批客户…",
                Modifier.padding(vertical = 12.dp),
                color = C.muted,
                fontSize = 13.sp,
            )
        } else if (st.cards.isEmpty()) {
            Text(
                st.summary,
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(C.soft)
                    .padding(14.dp),
                color = C.ink2,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        } else {
            // The box is 300dp against a 290dp card face, leaving room for the under card's 8dp
            // downward offset; the under card is drawn first so the top card paints over it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(300.dp),
            ) {
                // 下一张垫在底下,缩小一点、露出一条边
                val next = st.cards.getOrNull(1)
                if (next != null) {
                    key(next.id) {
                        CardFace(
                            next,
                            Modifier
                                .scale(0.95f)
                                .offset(y = 8.dp)
                                .alpha(0.85f),
                            null,
                            0f,
                        )
                    }
                }
                // Keying on the top card's id gives each new top card a fresh SwipeCard, so its
                // remembered offset starts at zero instead of inheriting the previous card's fling
                // position.
                key(st.cards[0].id) {
                    // Dragging is disabled while busy. A "site" swipe stays local, and the other
                    // actions go to onSwipe with only taskId, so the caller applies them to
                    // whichever card heads its own deck.
                    SwipeCard(st.cards[0], !st.busy) { act ->
                        if (act == "site") openSite(st.cards[0]) else onSwipe(taskId, act)
                    }
                }
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Weights of 1.25, 1, 1 and 1.25 make the "no" and "like" buttons a quarter wider
                // than the middle two.
                DeckButton(
                    "← 不感兴趣",
                    "不感兴趣（左滑）",
                    C.crit,
                    !st.busy,
                    Modifier.weight(1.25f),
                ) { onSwipe(taskId, "no") }
                DeckButton(
                    "↑ 跳过",
                    "跳过（上滑）",
                    C.ink2,
                    !st.busy,
                    Modifier.weight(1f),
                ) { onSwipe(taskId, "skip") }
                // Passes true instead of !st.busy, so this button stays tappable while busy;
                // openSite never calls onSwipe.
                DeckButton(
                    "↓ 官网",
                    "看官网（下滑）",
                    C.ink2,
                    true,
                    Modifier.weight(1f),
                ) { openSite(st.cards[0]) }
                DeckButton(
                    "感兴趣 →",
                    "感兴趣（右滑）",
                    C.tealDark,
                    !st.busy,
                    Modifier.weight(1.25f),
                    C.tealSoft,
                ) { onSwipe(taskId, "like") }
            }
        }

        // The message row is outside the loading/empty/cards branches, so it shows in every state.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                st.message,
                Modifier.weight(1f),
                color = C.muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Undo appears only when done is non-empty; while busy it stays visible but is dimmed
            // and ignores clicks.
            if (st.done.isNotEmpty()) {
                Text(
                    "撤销",
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !st.busy) { onUndo(taskId) }
                        .semantics { contentDescription = "撤销上一张" }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = if (st.busy) C.muted else C.ink,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * 只管"拖"——拖到哪了、算出哪个方向、松手交回 [onGo]。
 * [enabled] 为 false 时不响应拖动。
 */
@Composable
private fun SwipeCard(card: DeckCard, enabled: Boolean, onGo: (String) -> Unit) {
    // A single threshold serves two purposes: it is the distance a release must reach to commit,
    // and the distance at which the stamp becomes fully opaque. At density 2.0 it is 192px.
    val far = with(LocalDensity.current) { 96.dp.toPx() }
    // Remembered without a key; DeckView's key(card.id) wrapper is what resets it for each new
    // card.
    val pos = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val scope = rememberCoroutineScope()

    val dx = pos.value.x
    val dy = pos.value.y
    // null at rest means no stamp is drawn, since swipeDir would label the zero offset "no".
    val dir = if (dx == 0f && dy == 0f) null else swipeDir(dx, dy)
    // Example: at density 2.0, a 96px drag gives 96/192 = 0.5. Drags past the threshold clamp to
    // 1.
    val progress = (max(abs(dx), abs(dy)) / far).coerceIn(0f, 1f)

    CardFace(
        card = card,
        modifier = Modifier
            .offset { IntOffset(dx.roundToInt(), dy.roundToInt()) }
            .rotate(dx / 22f)
            .pointerInput(card.id, enabled) {
                // The block restarts when card.id or enabled changes; when disabled it returns
                // without installing a detector, so drags are ignored until enabled is true again.
                if (!enabled) return@pointerInput
                // Each drag delta is added to the current offset (dragBy), so the card tracks the
                // finger without animation; consuming the change keeps the gesture from reaching
                // other handlers.
                detectDragGestures(
                    onDrag = { change, drag ->
                        change.consume()
                        scope.launch { dragBy(pos, drag) }
                    },
                    onDragEnd = {
                        val x = pos.value.x
                        val y = pos.value.y
                        // 没甩够远就弹回原位,甩够了才交给调用方 (swipeRelease)
                        scope.launch { swipeRelease(x, y, far, swipeDir(x, y), pos, onGo) }
                    },
                    onDragCancel = { scope.launch { springBack(pos) } },
                )
            },
        dir = dir,
        progress = progress,
    )
}

/**
 * Purely displays one card at a fixed 290dp height. dir and progress only drive the overlay stamp,
 * so the under card passes null and 0f to show none.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CardFace(
    card: DeckCard,
    modifier: Modifier,
    dir: String?,
    progress: Float,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(290.dp)
            .shadow(6.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(C.card)
            .border(1.dp, C.line, RoundedCornerShape(18.dp)),
    ) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(C.frame),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows the first two characters uppercased, so "acme" shows "AC"; a blank
                    // name, including one made of spaces, shows "?".
                    Text(
                        card.name.take(2).uppercase().ifBlank { "?" },
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                    )
                }
                Column(Modifier.padding(start = 10.dp)) {
                    Text(card.name, color = C.ink, fontWeight = FontWeight.Bold,
                        fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        card.domain.ifBlank { "没有官网" },
                        color = C.muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }

            // Blank parts are dropped before joining, so country "DE" with a blank business_type
            // shows "DE". When both are blank the row is hidden.
            val tag = listOf(card.country, card.business_type)
                .filter { it.isNotBlank() }.joinToString(" · ")
            if (tag.isNotBlank()) {
                Text(tag, color = C.ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
            }
            if (card.industry.isNotBlank()) {
                Text(card.industry,
                    color = C.tealDark, fontSize = 12.sp,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(C.tealSoft)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
            if (card.why.isNotBlank()) {
                Text(
                    "推荐理由：${card.why}",
                    color = C.tealDark, fontSize = 12.sp, lineHeight = 18.sp,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
            // The intro line is always present, with placeholder text when intro is blank.
            Text(
                card.intro.ifBlank { "还没有简介" },
                color = C.ink, fontSize = 13.sp, lineHeight = 20.sp,
                maxLines = 5, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 10.dp),
            )

            if (card.products.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // At most the first four products are shown, whatever the list length.
                    card.products.take(4).forEach { p ->
                        Text(p,
                            color = C.ink2, fontSize = 11.sp,
                            maxLines = 1,
                            modifier = Modifier
                                .padding(bottom = 4.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(C.soft)
                                .padding(horizontal = 7.dp, vertical = 3.dp),
                        )
                    }
                }
            }

            // The weighted spacer pushes the contact line to the bottom of the fixed-height card.
            Spacer(Modifier.weight(1f))
            // finding takes precedence over the count, so finding=true with 3 contacts still shows
            // the searching text.
            Text(
                if (card.finding) "正在找联系人…" else if (card.contacts > 0) "${card.contacts} 位联系人" else "暂时没有联系人",
                color = C.muted, fontSize = 12.sp,
            )
        }

        // 拖动时按方向盖一个章,透明度随拖动距离变化
        if (dir != null && progress > 0f) {
            // The else branch covers "site" and any other string.
            val (label, color) = when (dir) {
                "like" -> "感兴趣" to C.teal
                "no" -> "不感兴趣" to C.crit
                "skip" -> "跳过" to C.ink2
                else -> "看官网" to C.orange
            }
            // The "no" stamp sits top-end and tilts +12°, while the others sit top-start and tilt
            // -12°. Opacity equals progress, so halfway to the threshold the stamp is 50% visible.
            Text(
                label,
                color = color,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 18.sp,
                modifier = Modifier
                    .align(if (dir == "no") Alignment.TopEnd else Alignment.TopStart)
                    .padding(14.dp)
                    .alpha(progress)
                    .rotate(if (dir == "no") 12f else -12f)
                    .border(2.dp, color, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}

/**
 * A disabled button is drawn in C.muted and ignores clicks. desc becomes the content description,
 * naming the swipe gesture each button mirrors.
 */
@Composable
private fun DeckButton(
    label: String,
    desc: String,
    color: Color,
    enabled: Boolean,
    modifier: Modifier,
    background: Color = Color.Transparent,
    onClick: () -> Unit,
) {
    Text(
        label,
        color = if (enabled) color else C.muted,
        fontSize = 12.sp,
        maxLines = 1,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .border(1.dp, C.line, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = desc }
            .padding(vertical = 10.dp),
    )
}
