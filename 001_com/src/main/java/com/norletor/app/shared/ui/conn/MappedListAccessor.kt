/*
 * Adapts a list and a mapper into an index function. The mapper runs again on every call, and
 * results are not cached.
 */
package com.norletor.app.shared.ui.conn

// Maps a list index to mapper(items[index]).
class MappedListAccessor(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun getItem(i: Int): Any? = mapper(items[i])
    override operator fun invoke(index: Int) = getItem(index)
}
