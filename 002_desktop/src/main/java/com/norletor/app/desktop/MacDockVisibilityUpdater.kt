/*
 * Hides the macOS dock icon once, when the updater was built with hideDock true, and does nothing
 * otherwise.
 */
package com.norletor.app.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine wrapper that hides the dock icon on macOS when [hideDock] is true.
 *
 * @property hideDock whether the dock should be hidden
 */
class MacDockVisibilityUpdater(
    private val hideDock: Boolean,
) {
    /**
     * Updates dock visibility once if [hideDock] is true.
     *
     * @param scope coroutine scope
     */
    internal suspend operator fun invoke(scope: CoroutineScope) {
        // A false flag leaves the dock as it was, because showing it is never requested here.
        if (hideDock) {
            MacDock.setVisible(false)
        }
    }
}
