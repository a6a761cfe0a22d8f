/*
 * The signed-in screen: the history drawer (ui/HistoryDrawer) around the current page
 * (ChatScreenContent picks chat, pool, mail stats or inbox), and the activity panel that slides in
 * from the right edge. side runs from 0 (panel hidden) to 1 (panel shown); the panel's activity is
 * watched on the server only while it shows. ChatBody is the chat page: a top bar, the timeline
 * of items (ChatBodyItemsContent) and the composer with its hold-to-talk mic (MicButtonGesture).
 */
package com.veltenex.mira.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltenex.mira.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlin.math.roundToInt

/**
 * Builds the signed-in screen around four pieces of remembered state: the history drawer, the
 * composer draft, the activity panel's position `side` and the panel width in pixels. Each drawer
 * callback launches the drawer's close animation and then calls its handler straight away, without
 * waiting for the animation to finish. ChatScreenContent gets the draft and the panel state, so
 * its page can open and drag the panel. The scrim and the panel are drawn on top of that page only
 * while `side` is above zero.
 */
@Composable
fun ChatScreen(
    ui: UiState,
    onOpen: (Conversation) -> Unit,
    onNew: () -> Unit,
    onSignOut: () -> Unit,
    onSend: (String) -> Unit,
    onStop: () -> Unit,
    onDecide: (Item.Card, Boolean, JsonObject) -> Job,
    onWatch: (Boolean) -> Unit,
    onControl: (String, String) -> Unit,
    onToggle: (String, Boolean) -> Unit,
    onPage: (Page) -> Unit,
    onSearchPool: (String) -> Unit,
    onOpenCustomer: (String?) -> Unit,
    onStatsRange: (Int) -> Unit,
    onNotice: (String) -> Unit,
    deck: DeckHooks,
    account: AccountHooks,
    inbox: InboxHooks,
    hold: HoldHooks,
) {
    // The click callbacks below are not suspend functions, so this scope launches the drawer's
    // close animation and the panel's animations for them.
    val scope = rememberCoroutineScope()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // The composer's draft is held at this level and passed to ChatScreenContent as a
    // MutableState, not as a plain string.
    val text = remember { mutableStateOf("") }
    // Runs from 0 (panel hidden) to 1 (panel shown). It is one Animatable so that dragPanel can
    // snap it and settlePanel can animate the same value.
    val side = remember { Animatable(0f) }
    // The pixel width of the 340.dp panel below. It turns drag distances into a fraction of `side`
    // and the fraction back into an offset. At a density of 3, for example, it is 1020 px.
    val panelW = with(LocalDensity.current) { 340.dp.toPx() }
    // The server is asked for activity only while the panel shows.
    LaunchedEffect(Unit) { snapshotFlow { side.value > 0f }.distinctUntilChanged().collect(onWatch) }
    // The history drawer slides over the whole screen, including the activity panel when the panel
    // is open.
    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = C.card) {
                // Each callback starts closing the drawer in `scope` and then calls its handler at
                // once, so the page change and the close animation run together.
                HistoryDrawer(
                    ui,
                    onOpen = { c -> scope.launch { closeChatDrawer(drawer) }; onOpen(c) },
                    onNew = { scope.launch { closeChatDrawer(drawer) }; onNew() },
                    onPage = { p -> scope.launch { closeChatDrawer(drawer) }; onPage(p) },
                    onSignOut = { scope.launch { closeChatDrawer(drawer) }; onSignOut() },
                    hooks = account,
                )
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            // ChatScreenContent returns a composable, and the trailing () calls it here inside the
            // Box, under the panel overlay.
            ChatScreenContent(scope, drawer, ui, text, onNew, side, panelW, onSend, onStop, onDecide, deck, onNotice, hold,
                onSearchPool, onOpenCustomer, onStatsRange, inbox)()
            // At `side` 0 neither the scrim nor the panel is composed, so at that value nothing
            // here takes touches away from the page.
            if (side.value > 0f) {
                // The scrim darkens as the panel comes in: at `side` 0.5 its alpha is 0.15.
                // Tapping the scrim settles the panel closed.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f * side.value))
                    .clickable { settlePanel(scope, side, false) })
                // The panel is aligned to the end edge and pushed right by the hidden share of its
                // width. With panelW 1020 and `side` 0.25 it moves 765 px, so only its leftmost
                // 255 px show; at `side` 1 the offset is 0.
                Box(Modifier.align(Alignment.CenterEnd).width(340.dp).fillMaxHeight()
                    .offset { IntOffset(((1f - side.value) * panelW).roundToInt(), 0) }) {
                    // Asking from the panel first starts closing it and then sends the question as
                    // a chat message.
                    ActivityPanel(ui, onClose = { settlePanel(scope, side, false) },
                        onAsk = { settlePanel(scope, side, false); onSend(it) }, onControl = onControl, onToggle = onToggle)
                }
            }
        }
    }
}

/** Moves the activity panel with the finger: a leftward drag of d px (d < 0) shows more of it. */
internal fun dragPanel(scope: CoroutineScope, side: Animatable<Float, AnimationVector1D>, panelW: Float, d: Float) {
    // The drag in pixels becomes a fraction of the panel width, and the result is clamped to 0..1.
    // With panelW 1020, `side` 0.5 and d = −102 the new value is 0.6. snapTo moves it without
    // animation, so the panel tracks the finger.
    scope.launch { side.snapTo((side.value - d / panelW).coerceIn(0f, 1f)) }
}

/** Lets the activity panel come to rest fully shown or hidden. */
internal fun settlePanel(scope: CoroutineScope, side: Animatable<Float, AnimationVector1D>, open: Boolean) {
    // This is launched in `scope` like dragPanel. A later snapTo or animateTo on the same
    // Animatable cancels this animation, so a new drag interrupts the settle.
    scope.launch { side.animateTo(if (open) 1f else 0f) }
}

/**
 * The chat page. gestureModifier is attached to the whole column, and the insets padding keeps the
 * composer above the navigation bar and the keyboard.
 */
@Composable
internal fun ChatBody(
    state: UiState,
    text: String,
    onTextChange: (String) -> Unit,
    onOpenDrawer: () -> Unit,
    onNewChat: () -> Unit,
    onOpenPanel: () -> Unit,
    gestureModifier: Modifier,
    onSend: (String) -> Unit,
    onStop: () -> Unit,
    onDecide: (Item.Card, Boolean, JsonObject) -> Job,
    deck: DeckHooks,
    hold: HoldHooks,
) {
    // gestureModifier is chained before the insets padding, so its area includes the padded strip
    // as well as the content.
    Column(Modifier.fillMaxSize().background(C.page).then(gestureModifier)
        .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))) {
        Box(Modifier.background(C.card)) {
            // The title is the fixed reports label for the reports conversation and the
            // conversation's title otherwise. With no open conversation it is the new-chat label.
            // The badge shows when any conversation has an unread count above zero.
            PageBar(state.open?.let { if (it.isReports) "Mira 汇报" else it.title } ?: "新对话",
                badge = state.convs.any { it.unread > 0 }, onIcon = onOpenDrawer)
            Row(Modifier.align(Alignment.BottomEnd)) {
                Text("活动", Modifier.padding(bottom = 14.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onOpenPanel)
                    .padding(horizontal = 8.dp, vertical = 4.dp), color = C.ink2, fontSize = 13.sp)
                IconButton(onClick = onNewChat) { Icon(Icons.Outlined.Add, "新对话", tint = C.ink) }
            }
        }
        val items = state.items
        val list = rememberLazyListState()
        // Follows the conversation to its newest item.
        LaunchedEffect(items.size) { if (items.isNotEmpty()) list.scrollToItem(items.size - 1) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), list, PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The intro hint appears only on an empty timeline that is not busy, so it is hidden
            // while the first reply is on its way.
            if (items.isEmpty() && !state.busy) item { InfoNote("有什么要 Mira 做的？找客户、写开发信、看回信，直接说。") }
            // The row content is built once for this list and shared by every row, which passes it
            // its LazyItemScope and index.
            val content = ChatBodyItemsContent(items, state, onSend, onDecide, deck)
            // Each item's key lambda and the list go to ChatBodyItemsKey, and the content-type
            // helper gets the list too. The lazy column uses both to match rows to items.
            items(items.size, ChatBodyItemsKey({ it.key }, items), ChatBodyItemsContentType(ChatBodyItemsNoContentType, items)) { content(this, it) }
        }
        Composer(state, text, onTextChange, onSend, onStop, hold)
    }
}

@Composable
private fun Composer(state: UiState, text: String, onTextChange: (String) -> Unit, onSend: (String) -> Unit, onStop: () -> Unit, hold: HoldHooks) {
    val ctx = LocalContext.current
    // The permission launcher's result callback is empty. The launcher is only handed to
    // MicButtonGesture to request the permission.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // MicButtonGesture sets this through its callback. It changes only the placeholder shown while
    // recording.
    var cancelling by remember { mutableStateOf(false) }
    // pointerInput(Unit) never restarts its gesture, so the gesture reads `hearing` and `words`
    // through these State holders. That way it sees current values, not the ones captured on first
    // composition.
    val hearing = rememberUpdatedState(state.hearing)
    // Recognised words are added to the draft: a blank draft plus "hi" gives "hi", and "hello"
    // plus "hi" gives "hello hi".
    val words = rememberUpdatedState<(String) -> Unit> { w -> onTextChange(if (text.isBlank()) w else "$text $w") }
    // The 80.dp distance is converted to pixels here because MicButtonGesture takes it as a pixel
    // value.
    val cancelPx = with(LocalDensity.current) { 80.dp.toPx() }
    Row(Modifier.fillMaxWidth().background(C.card).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            text, onTextChange, Modifier.weight(1f).semantics { contentDescription = "输入消息" },
            placeholder = {
                Text(when {
                    // An active recording takes precedence over transcription in the placeholder.
                    // The text changes again once `cancelling` becomes true.
                    state.mic != null -> if (cancelling) "松开取消" else "正在听…上滑取消"
                    state.hearing -> "正在转成文字…"
                    else -> "跟 Mira 说点什么"
                }, color = C.muted)
            },
            maxLines = 5, shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = C.ink, unfocusedBorderColor = C.line, cursorColor = C.ink),
        )
        // The button turns orange while state.mic is non-null. Its gesture handling is done
        // entirely by MicButtonGesture.
        Box(Modifier.padding(start = 8.dp).size(44.dp).clip(CircleShape)
            .background(if (state.mic != null) C.orange else C.soft)
            .pointerInput(Unit, MicButtonGesture(ctx, ask, hold, cancelPx, { cancelling = it }, hearing, words))
            .semantics { contentDescription = "按住说话" }, contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.Mic, null, tint = if (state.mic != null) Color.White else C.ink)
        }
        // While `thinking` is true the button calls onStop. Otherwise it sends the current draft
        // and then clears it.
        val running = state.thinking
        Text(if (running) "停止" else "发送",
            Modifier.padding(start = 8.dp).clip(RoundedCornerShape(12.dp)).background(if (running) C.crit else C.frame)
                .clickable { if (running) onStop() else { onSend(text); onTextChange("") } }
                .padding(horizontal = 14.dp, vertical = 11.dp), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun UserBubble(text: String) = Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
    // User messages sit on the right, at most 300.dp wide, and wrap within that width.
    Text(text, Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp)).background(C.frame).padding(horizontal = 14.dp, vertical = 10.dp),
        color = Color.White, fontSize = 15.sp, lineHeight = 22.sp)
}

/** Mira's answer in markdown, with its quick replies as chips that send their text. */
@Composable
internal fun MiraReply(item: Item.Mira, enabled: Boolean, onSend: (String) -> Unit) = Column(Modifier.fillMaxWidth()) {
    Markdown(item.text)
    // The reply chips stay visible when `enabled` is false, but they are greyed out and ignore
    // taps.
    if (item.quick.isNotEmpty()) Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item.quick.forEach { q ->
            Text(q, Modifier.clip(RoundedCornerShape(20.dp)).background(C.card).clickable(enabled = enabled) { onSend(q) }
                .padding(horizontal = 12.dp, vertical = 7.dp), color = if (enabled) C.ink else C.muted, fontSize = 13.sp)
        }
    }
}

/** Mira's reasoning, folded to its last lines; tapping unfolds it. */
@Composable
internal fun ThinkingBlock(item: Item.Thinking) {
    // The fold state is remembered per item.key, so a row slot that shows a different item starts
    // folded.
    var open by remember(item.key) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.soft).clickable { open = !open }.padding(10.dp)) {
        Text(if (item.live) "Mira 正在想…" else "Mira 的思考", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // Folded, the text is cut to two lines with an ellipsis; unfolded it has no line limit.
        Text(item.text.trim(), color = C.muted, fontSize = 12.5.sp, lineHeight = 18.sp,
            maxLines = if (open) Int.MAX_VALUE else 2, overflow = TextOverflow.Ellipsis)
    }
}

/** One tool step: what Mira does, and whether it is running, done or failed. */
@Composable
internal fun StepLine(item: Item.Step) = Row(verticalAlignment = Alignment.CenterVertically) {
    // "done" shows a tick and "error" or "failed" shows a cross. Any other status, including
    // unknown ones, shows the running mark.
    val (mark, tint) = when (item.status) { "done" -> "✓" to C.teal; "error", "failed" -> "✕" to C.crit; else -> "…" to C.muted }
    Text(mark, Modifier.width(18.dp), color = tint, fontSize = 13.sp)
    Text(item.label, color = C.ink2, fontSize = 13.sp)
}

/** A write that waits for the user's decision on its card. */
@Composable
internal fun WaitingNote(item: Item.Waiting) =
    InfoNote("等你确认：${Labels.TOOLS[item.tool] ?: item.tool}")

/**
 * The `error` flag switches both the background and the text colour to the error pair.
 */
@Composable
internal fun InfoNote(text: String, error: Boolean = false) =
    Text(text, Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (error) C.critSoft else C.soft).padding(10.dp),
        color = if (error) C.crit else C.ink2, fontSize = 13.sp, lineHeight = 19.sp)
