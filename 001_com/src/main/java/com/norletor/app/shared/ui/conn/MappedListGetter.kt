/*
 * Each call reapplies mapper to items[index]. An index outside the list throws from List.get
 * before mapper runs.
 */
package com.norletor.app.shared.ui.conn

// Maps a list index to mapper(items[index]).
class MappedListGetter(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun getItem(i: Int): Any? = mapper(items[i])
    override operator fun invoke(index: Int) = getItem(index)
}
