/*
 * The function looks up list[index] and returns whatever function yields for that element. The
 * index must lie in 0 until list.size.
 */
package com.norletor.app.shared.ui.conn

/**
 * Maps an index to the result of [function] for the corresponding element of [list].
 */
class ListElementMapper(
    private val function: (Any?) -> Any?,
    private val list: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = function(list[index])
}
