/*
 * This item function ignores its argument and always returns null.
 */
package com.norletor.app.shared.ui.conn

/**
 * Item function that yields null for every item.
 */
object NullFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
