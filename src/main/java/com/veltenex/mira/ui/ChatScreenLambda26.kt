/*
 * Captures state, the current text, a modifier, callbacks and the deck and hold hooks, and exposes
 * them as a function of a Composer and an Int. Invoking it forwards all captured values, then
 * composer and force, to chatScreenLambda26.
 */
package com.veltenex.mira.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.text.input.TextFieldValue

internal class ChatScreenLambda26(private val state:com.veltenex.mira.ui.UiState,private val text:String,private val onSelect:(CustomerRef)->Unit,private val onCancel:()->Unit,private val onBack:()->Unit,private val onClose:()->Unit,private val modifier:androidx.compose.ui.Modifier,private val onChange:(TextFieldValue)->Unit,private val onMore:()->Unit,private val onDecide:(Item.Card,String,Map<String,String?>)->Unit,private val deck:DeckHooks,private val hold:HoldHooks,private val changed:Int,private val changed1:Int):Function2<Composer,Int,Unit>{
override fun invoke(composer:Composer,force:Int):Unit{
return chatScreenLambda26(state,text,onSelect,onCancel,onBack,onClose,modifier,onChange,onMore,onDecide,deck,hold,changed,changed1,composer,force)
}
}
