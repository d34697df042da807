/*
 * Shared singleton, so every caller needing a null mapper uses one instance.
 */
package com.norletor.app.shared.ui.conn

// Always yields null, whatever the argument.
object NullFunction2 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
