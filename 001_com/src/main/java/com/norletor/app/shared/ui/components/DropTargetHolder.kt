/*
 * Stores the object that currently owns the drop target and its bounds. release clears both only
 * when the object passed in is the current owner, compared by identity, so a stale owner cannot
 * clear a newer one.
 */
package com.norletor.app.shared.ui.components

/**
 * 持有当前的拖放目标实例与其边界
 */
internal class DropTargetHolder {
    private var target: Any? = null
    var bounds: androidx.compose.ui.geometry.Rect? = null
        private set

    fun update(newTarget: Any, newBounds: androidx.compose.ui.geometry.Rect?) {
        target = newTarget
        bounds = newBounds
    }

    fun release(expect: Any) {
        if (target === expect) {
            target = null
            bounds = null
        }
    }
}
