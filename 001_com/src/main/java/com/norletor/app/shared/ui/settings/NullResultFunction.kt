/*
 * Shared single-argument function that ignores its argument and always returns null.
 */
package com.norletor.app.shared.ui.settings

object NullResultFunction : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
