/*
 * Stops all platform services whenever invoked, with no check of state or config beforehand.
 */
package com.norletor.app.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine wrapper that calls [DesktopPlatform.stopServices] once.
 *
 * @property platform platform abstraction used to stop services
 */
class ServiceStarter(
    private val platform: DesktopPlatform,
) {
    /**
     * Stops all platform services unconditionally.
     *
     * @param scope coroutine scope
     */
    internal suspend operator fun invoke(scope: CoroutineScope) {
        // Runs on the caller's dispatcher, and errors from stopServices reach the caller.
        platform.stopServices()
    }
}
