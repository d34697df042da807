/*
 * Handles each HelperInstaller event for StateFlowCollector: the helper needs installing or was
 * found missing, so the window and the setup dialog are shown and the caller's callback runs.
 */
package com.norletor.app.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector of [HelperInstaller.events].
 *
 * @property onUpdate callback run after the flags are set, e.g. to bring the window forward
 * @property firstFlag set true on each event: the setup dialog is shown
 * @property secondFlag set true on each event: the window is shown
 */
class StateEventCollector(
    private val onUpdate: () -> Unit,
    private val firstFlag: MutableState<Boolean>,
    private val secondFlag: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        firstFlag.value = true
        secondFlag.value = true
        onUpdate()
    }
}
