/*
 * Holds the arguments for one fetchSettings call so that a coroutine can run it later.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.runtime.MutableState
import com.norletor.app.shared.platform.ContentFilterSettingsState
import com.norletor.app.shared.platform.SettingsStore

private class CertificateLoadCoroutine(
    private val text: String,
    private val store: SettingsStore,
    private val domain: String,
    private val host: String,
    private val busy: MutableState<Boolean>,
    private val settings: MutableState<ContentFilterSettingsState>,
) {
    suspend fun invokeCoroutine() {
        // text is the first constructor parameter but is passed last, in the order fetchSettings
        // takes its arguments.
        fetchSettings(store, domain, host, busy, settings, text)
    }
}
