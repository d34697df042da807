/*
 * Maps an index to function(list[index]), and an out-of-range index throws from the list lookup.
 */
package com.norletor.app.shared.ui.settings

class IndexedListItemFunction(private val function: Function1<Any?, Any?>, private val list: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = function(list[p1])
}
