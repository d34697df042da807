/*
 * Runs the importer's connect-on-start step once when invoked, suspending the caller until it finishes.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.sync.ConfigImporter
import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine wrapper that calls [ConfigImporter.autoConnect] once.
 *
 * @property appStore application store to initialize
 */
class StoreInitializer(
    private val appStore: ConfigImporter,
) {
    /**
     * Initializes the store once.
     *
     * @param scope coroutine scope
     */
    internal suspend operator fun invoke(scope: CoroutineScope) {
        // Any exception from autoConnect propagates to the coroutine that invoked this.
        appStore.autoConnect()
    }
}
