/*
 * Queries the release source with the platform name and version, then sends the outcome either to
 * UI state or to a notice.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.runtime.MutableState
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.update.AppRelease
import com.norletor.app.shared.update.UpdateState
import com.norletor.app.shared.update.releaseSource

class UpdateCheckCoroutine(
    private val importer: ConfigImporter,
    private val info: MutableState<AppRelease?>,
    private val checked: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        // The when covers four outcomes; only Available stores the release and marks the check as
        // done.
        when (val state = releaseSource().query(importer.platform.osName(), importer.platform.getVersion())) {
            is UpdateState.Available -> {
                setUpdateInfo(info, state.release)
                setChecked(checked, true)
            }
            // Up-to-date, failed and rate-limited results each show only a translated notice and
            // leave the release and checked state unchanged.
            UpdateState.UpToDate -> NoticeManager.showInfo(Localizer.translate("update.upToDate"))
            UpdateState.Failed, null -> NoticeManager.showError(Localizer.translate("update.failed"))
            UpdateState.RateLimited -> NoticeManager.showError(Localizer.translate("update.rateLimited"))
        }
        // Busy is cleared after whichever branch ran, so it does not stay set once the query has
        // returned.
        setBusy(busy, false)
    }
}
