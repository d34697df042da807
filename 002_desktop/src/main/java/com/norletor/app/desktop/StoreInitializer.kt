/*
 * Runs the store's initialize step once when invoked, suspending the caller until it finishes.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.state.AppStore
import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine wrapper that calls [AppStore.initialize] once.
 *
 * @property appStore application store to initialize
 */
class StoreInitializer(
    private val appStore: AppStore,
) {
    /**
     * Initializes the store once.
     *
     * @param scope coroutine scope
     */
    internal suspend operator fun invoke(scope: CoroutineScope) {
        // Any exception from initialize propagates to the coroutine that invoked this.
        appStore.initialize()
    }
}
