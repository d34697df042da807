/*
 * Turns an index into function applied to that list element, and an index outside the list throws.
 */
package com.norletor.app.shared.ui.settings

class IndexedListItemFunctionCopy(private val function: Function1<Any?, Any?>, private val list: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = function(list[p1])
}
