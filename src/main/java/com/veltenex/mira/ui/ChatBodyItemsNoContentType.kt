/*
 * Single shared, stateless function that maps every input, including null, to null.
 */
package com.veltenex.mira.ui

internal object ChatBodyItemsNoContentType : Function1<Any?, Nothing?> {
override fun invoke(item: Any?): Nothing?{
 return null
}
}
