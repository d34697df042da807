/*
 * Makes the macOS Wi-Fi request only when the stored config turns on Wi-Fi pausing and lists at
 * least one network.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.sync.ConfigImporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A coroutine wrapper that calls [MacWifi.requestIfUndetermined] on the IO dispatcher
 * if the current configuration has Wi-Fi pause enabled with at least one Wi-Fi listed.
 *
 * @property appStore application store that provides the current config
 */
class WifiPauseChecker(
    private val appStore: ConfigImporter,
) {
    /**
     * Checks the configuration and makes the request if it applies.
     *
     * @param scope coroutine scope
     */
    internal suspend operator fun invoke(scope: CoroutineScope) {
        // Reads the current stored value, and the cast throws ClassCastException if that value is
        // not AppData.
        val data = appStore.store.state.value
        if (data.wifiPause && data.pauseWifis.isNotEmpty()) {
            // The request runs on the IO dispatcher, not on the caller's dispatcher.
            withContext(Dispatchers.IO) { MacWifi.requestIfUndetermined() }
        }
    }
}
