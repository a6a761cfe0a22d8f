/*
 * Picks the body composable for the current page and passes each one the shared UiState together
 * with the callbacks it needs. It rebuilds this on every recomposition of invoke. Only the chat
 * body gets the activity-panel gesture, the text field state and the deck and hold hooks. Pool,
 * mail and inbox each get a smaller set of handlers, and all three share one unread flag.
 */
package com.veltenex.mira.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * Content of ChatScreen's navigation drawer. Shows the body of the selected Page
 * (chat, pool, mail or inbox) and wires it to the state, handlers and subscreen
 * hooks handed in by ChatScreen.
 */
internal class ChatScreenContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val drawer: androidx.compose.material3.DrawerState,
    private val ui: UiState,
    private val textState: androidx.compose.runtime.MutableState<String>,
    private val onNew: () -> Unit,
    private val side: Animatable<Float, AnimationVector1D>,
    private val panelW: Float,
    private val onSend: (String) -> Unit,
    private val onStop: () -> Unit,
    private val onDecide: (Item.Card, Boolean, kotlinx.serialization.json.JsonObject) -> kotlinx.coroutines.Job,
    private val deck: DeckHooks,
    private val onNotice: (String) -> Unit,
    private val hold: HoldHooks,
    private val onSearchPool: (String) -> Unit,
    private val onOpenCustomer: (String?) -> Unit,
    private val onStatsRange: (Int) -> Unit,
    private val inbox: InboxHooks,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // The drawer is opened inside a coroutine launched in the injected scope, so the tap
            // handler itself never suspends.
            val menu: () -> Unit = { scope.launch { openChatDrawer(drawer) } }
            // True when any conversation has unread messages.
            val unread = ui.convs.any { it.unread > 0 }
            // A change to ui.page recomposes this branch and swaps the whole body, so a page keeps
            // no composable state of its own once it is left.
            when (ui.page) {
                Page.Chat -> ChatBody(
                    state = ui,
                    text = textState.value,
                    onTextChange = { textState.value = it },
                    onOpenDrawer = menu,
                    onNewChat = onNew,
                    onOpenPanel = { settlePanel(scope, side, true) },
                    gestureModifier = Modifier.edgeSwipe(
                        onDrag = { d -> dragPanel(scope, side, panelW, d) },
                        onEnd = { px -> settlePanel(scope, side, px < -300f || (px <= 300f && side.value > 0.35f)) },
                    ),
                    onSend = onSend,
                    onStop = onStop,
                    onDecide = onDecide,
                    deck = deck.copy(note = onNotice),
                    hold = hold,
                )
                Page.Pool -> PoolScreen(
                    ui = ui,
                    badge = unread,
                    onMenu = menu,
                    onSearch = onSearchPool,
                    onOpen = onOpenCustomer,
                    onCopied = onNotice,
                )
                Page.Mail -> MailScreen(
                    ui = ui,
                    loading = ui.stats == null,
                    onMenu = menu,
                    onRange = onStatsRange,
                )
                Page.Inbox -> InboxScreen(
                    ui = ui,
                    busy = ui.busy,
                    onMenu = menu,
                    onSearch = inbox.search,
                    onOpen = inbox.open,
                    onDraft = inbox.draft,
                )
            }
    }
}
