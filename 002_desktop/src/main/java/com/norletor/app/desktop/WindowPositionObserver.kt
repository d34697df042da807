/*
 * Saves the window bounds after moves: a snapshot flow of the window position, minus its starting
 * value, feeds a collector that waits, then passes the position with the current size to the
 * manager.
 */
package com.norletor.app.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

/**
 * A coroutine wrapper that observes window position changes and passes them on
 * to [manager] after a 400 ms delay, skipping positions replaced in the meantime.
 *
 * @property windowState compose window state
 * @property manager receiver of the window bounds
 */
class WindowPositionObserver(
    private val windowState: WindowState,
    private val manager: WindowStateManager,
) {
    /**
     * Starts observing window position until cancelled.
     *
     * @param scope coroutine scope
     */
    internal suspend operator fun invoke(scope: CoroutineScope) =
        snapshotFlow { windowState.position }.drop(1).collectLatest {
            // collectLatest cancels this wait when a newer position arrives, so only a position
            // held for 400 ms gets saved.
            delay(400)
            // Other position kinds carry no x and y, so nothing is saved for them.
            if (it is WindowPosition.Absolute) {
                manager.saveBounds(
                    it.x.value.toDouble(),
                    it.y.value.toDouble(),
                    windowState.size.width.value.toDouble(),
                    windowState.size.height.value.toDouble(),
                )
            }
        }
}
