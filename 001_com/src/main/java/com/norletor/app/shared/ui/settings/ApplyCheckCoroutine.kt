/*
 * Asks the status provider about the requested value, then either records that value or shows the
 * returned message.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.runtime.MutableState
import com.norletor.app.shared.platform.StatusProvider
import com.norletor.app.shared.sync.NoticeManager

class ApplyCheckCoroutine(
    private val status: StatusProvider,
    private val enabled: Boolean,
    private val state: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        val s = status.fetchStatus(enabled)
        // A null result means the value is accepted; any string is shown as an error and the state
        // is left untouched.
        if (s == null) setFlag(state, enabled) else NoticeManager.showError(s)
    }
}
