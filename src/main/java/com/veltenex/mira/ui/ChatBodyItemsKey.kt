/*
 * Maps a list index to key(items[index]); an out-of-range index throws.
 */
package com.veltenex.mira.ui

internal class ChatBodyItemsKey(private val key:(Item)->Any,private val items:List<Item>):Function1<Int,Any>{
override fun invoke(index:Int):Any{
return key(items[index])
}
}
