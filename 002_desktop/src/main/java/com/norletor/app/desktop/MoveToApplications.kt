/*
 * Posts a localized setup.moveToApplications message to NoticeManager when an installer check
 * succeeds.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.NoticeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MoveToApplications(private val alreadyInApplications: Boolean, private val installer: HelperInstaller) {
    suspend fun invoke(scope: CoroutineScope) {
        // Because of the short-circuit, the installer is never queried when alreadyInApplications
        // is true; otherwise the check runs on Dispatchers.IO.
        if (!alreadyInApplications && withContext(Dispatchers.IO) { IsInApplications(installer).invoke(this) }) {
            NoticeManager.showInfo(Localizer.translate("setup.moveToApplications"))
        }
    }
}
