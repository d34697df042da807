/*
 * A function object that ignores its argument and always returns null.
 */
package com.norletor.app.shared.ui.nodes

public object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return nullKey(value)
    }

    public fun nullKey(value: Any?): Any? {
        return null
    }
}
