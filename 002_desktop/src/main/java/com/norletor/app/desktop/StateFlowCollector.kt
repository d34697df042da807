/*
 * Forwards every event from the installer's flow to a StateEventCollector, which is built with the
 * callback and the two Boolean states so it can act on them as events arrive.
 */
package com.norletor.app.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine wrapper that collects events from a shared flow
 * and delegates handling to a [StateEventCollector].
 *
 * @property installer helper installer holding the shared flow
 * @property onUpdate callback handed to the collector
 * @property firstFlag first state handed to the collector
 * @property secondFlag second state handed to the collector
 */
class StateFlowCollector(
    private val installer: HelperInstaller,
    private val onUpdate: () -> Unit,
    private val firstFlag: MutableState<Boolean>,
    private val secondFlag: MutableState<Boolean>,
) {
    /**
     * Collects events until cancelled.
     *
     * @param scope coroutine scope
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // A single collector instance is created per invoke and receives every event, and collect
        // suspends this coroutine until the flow ends or the coroutine is cancelled.
        installer.events.collect(
            StateEventCollector(
                onUpdate,
                firstFlag,
                secondFlag,
            ),
        )
    }
}
