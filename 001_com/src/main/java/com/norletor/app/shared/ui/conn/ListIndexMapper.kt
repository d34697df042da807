/*
 * The function maps an index to the result of function applied to list[index]. The index must be
 * in 0 until list.size.
 */
package com.norletor.app.shared.ui.conn

/**
 * Applies [function] to the element of [list] at the given index.
 */
class ListIndexMapper(
    private val function: (Any?) -> Any?,
    private val list: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = function(list[index])
}
