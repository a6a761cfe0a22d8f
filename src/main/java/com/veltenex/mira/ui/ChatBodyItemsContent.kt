/*
 * Renders one entry of a lazy chat list: it reads items[index] and picks a composable by the
 * item's subtype.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatBodyItemsContent(private val items:List<Item>,private val ui:UiState,private val onSend:(String)->Unit,private val onDecide:(Item.Card,Boolean,kotlinx.serialization.json.JsonObject)->kotlinx.coroutines.Job,private val deck:DeckHooks){
@Composable
operator fun invoke(scope:LazyItemScope,index:Int){
val item=items[index]
when(item){
is Item.User -> UserBubble(item.text)
is Item.Mira -> {
// Reply actions are enabled only while ui.busy is false.
MiraReply(item,!ui.busy,onSend)
// one deck view per deck referenced by the reply
for(ref in item.decks){
// Deck state is looked up by task_id and is null when ui.decks has no entry for it.
DeckView(ref.task_id,ref.title,ui.decks[ref.task_id],deck.load,deck.swipe,deck.undo,deck.note)
}
}
is Item.Thinking -> ThinkingBlock(item)
is Item.Step -> StepLine(item)
is Item.Card -> CardView(item,onDecide)
is Item.Waiting -> WaitingNote(item)
is Item.Customers -> InfoNote("\u627e\u5230 ${item.count} \u5bb6\u5ba2\u6237\uff0c\u5ba2\u6237\u8be6\u60c5\u5728\u7535\u8111\u4e0a\u7684\u300c\u5ba2\u6237\u6c60\u300d\u91cc\u770b")
is Item.Problem -> InfoNote(item.text,true)
}
}
}
