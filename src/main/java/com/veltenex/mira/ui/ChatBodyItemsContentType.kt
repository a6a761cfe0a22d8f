/*
 * Maps an index to contentType(items[index]), possibly null; out-of-range indexes throw.
 */
package com.veltenex.mira.ui

internal class ChatBodyItemsContentType(private val contentType:(Item)->Any?,private val items:List<Item>):Function1<Int,Any?>{
override fun invoke(index:Int):Any?{
return contentType(items[index])
}
}
