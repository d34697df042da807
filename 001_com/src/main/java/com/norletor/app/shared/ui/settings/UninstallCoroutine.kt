/*
 * Checks a permission and shows a translated error if it is missing; either way, it then clears
 * the enabled state.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.runtime.MutableState
import com.norletor.app.shared.platform.PermissionChecker
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.NoticeManager

class UninstallCoroutine(
    private val checker: PermissionChecker,
    private val enabled: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        if (checker.isGranted() != true) NoticeManager.showError(Localizer.translate("uninstall.failed"))
        // This runs whether or not the permission was granted, so the state is cleared on both
        // paths.
        setEnabled(enabled, false)
    }
}
