/*
 * Bundles chat screen state, callbacks, the deck, account, inbox and hold hook groups, and three
 * integer flags into one function object taking a Composer and an Int. Each call passes every
 * captured value unchanged, then the composer and the Int, to chatScreenLambda13, so repeated
 * invocations reuse the same captured values.
 */
package com.veltenex.mira.ui

import androidx.compose.runtime.Composer

internal class ChatScreenLambda13(private val state:com.veltenex.mira.ui.UiState,private val onSend:(String)->Unit,private val onStop:()->Unit,private val onRetry:()->Unit,private val onEdit:(String)->Unit,private val onRefresh:()->Unit,private val onDecide:(Item.Card,String,Map<String,String?>)->Unit,private val onOpenCustomer:(com.veltenex.mira.data.CustomerBrief)->Unit,private val onSelect:(CustomerRef,Int)->Unit,private val onReorder:(CustomerRef,String)->Unit,private val onDismiss:(CustomerRef)->Unit,private val onOpen:(CustomerRef)->Unit,private val onPick:(String)->Unit,private val onRemove:(String)->Unit,private val onToggle:(String)->Unit,private val deck:DeckHooks,private val account:AccountHooks,private val inbox:InboxHooks,private val hold:HoldHooks,private val changed:Int,private val changed1:Int,private val changed2:Int):Function2<Composer,Int,Unit>{
override fun invoke(composer:Composer,force:Int):Unit{
// Arguments are positional, so this order must match chatScreenLambda13's parameter list exactly.
return chatScreenLambda13(state,onSend,onStop,onRetry,onEdit,onRefresh,onDecide,onOpenCustomer,onSelect,onReorder,onDismiss,onOpen,onPick,onRemove,onToggle,deck,account,inbox,hold,changed,changed1,changed2,composer,force)
}
}
