/*
 * Shows a settings row that checks for an app update and, once a release is found, a sheet to
 * download, install or cancel it. All state lives in remembered values inside the composable, and
 * the private helpers change it only through setter lambdas. The flow runs from startUpdate to the
 * sheet, then launchUpdate, with progress callbacks driving the sheet text; cancelUpdate or
 * stopUpdate ends it. The download Job is shared through a MutableState so launchUpdate and
 * cancelUpdate can both clear it.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.platform.PlatformRequests
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.chevron_right
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.SheetLayer
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.components.releaseNotesView
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.update.AppRelease
import com.norletor.app.shared.update.UpdateDownloadProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Settings row that checks for updates and, once a release is found, opens the update sheet.
@Composable
private fun UpdateRow(importer: ConfigImporter, requests: PlatformRequests) {
    val scope = rememberCoroutineScope()
    // True while a check runs; it disables the row's click so checks can't overlap.
    var busy by remember { mutableStateOf(false) }
    // Null means the last check returned no release, so neither the version text nor the sheet
    // appears.
    var updateInfo by remember { mutableStateOf<AppRelease?>(null) }
    // Gates the sheet apart from updateInfo, so dismissing hides the sheet while the row keeps the
    // found version.
    var checked by remember { mutableStateOf(false) }
    // Non-null for the whole download, from the 0 percent set at launch until install or a cancel
    // clears it; the sheet locks on this.
    var updateState by remember { mutableStateOf<UpdateDownloadProgress?>(null) }
    // A MutableState rather than a delegated var so the helpers can assign and cancel the Job.
    val downloadJob = remember { mutableStateOf<Job?>(null) }
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !busy) { startUpdate(scope, { busy = it }, { checked = it }, importer, { updateInfo = it }) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(Localizer.translate("update.check"), Modifier.weight(1f), color = AppTheme.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (busy) Text(Localizer.translate("update.checking"), color = AppTheme.colors.ink3, fontSize = 14.sp)
        else updateInfo?.let { Text(Localizer.format("update.hasNew", "version" to it.version), color = AppTheme.colors.success, fontSize = 14.sp) }
        ObIcon(Res.drawable.chevron_right, tint = AppTheme.colors.ink3, modifier = Modifier.padding(start = 6.dp).size(18.dp))
    }
    if (checked) updateInfo?.let { release ->
        val uriHandler = LocalUriHandler.current
        val download = updateState
        // Priority is non-blank statusText, then non-blank sourceLabel, then percent alone. With
        // blank statusText, sourceLabel "direct" and percent 40 this gives
        // update.downloadingSource with 40 and the translated direct label; with a blank label it
        // gives update.downloading with 40.
        val status = download?.let { update ->
            // A "switching:" status carries the name of the source being switched to
            update.statusText?.takeIf { it.isNotBlank() }?.let { raw ->
                when {
                    raw.startsWith("switching:") -> Localizer.format("update.switchingSource", "source" to raw.removePrefix("switching:"))
                    else -> raw
                }
            } ?: update.sourceLabel.takeIf { it.isNotBlank() }
                ?.let { source -> if (source == "direct") Localizer.translate("update.sourceDirect") else source }
                ?.takeIf { it.isNotEmpty() }
                ?.let { label ->
                    Localizer.format("update.downloadingSource", "percent" to update.percent, "source" to label)
                } ?: Localizer.format("update.downloading", "percent" to update.percent)
        }
        SheetLayer(
            title = Localizer.translate("update.found"),
            subtitle = Localizer.format("update.versions", "current" to importer.platform.version, "latest" to release.version),
            onDismiss = { stopUpdate { checked = it } },
            cta = status ?: Localizer.translate("update.install"),
            ctaEnabled = download == null,
            canDismiss = download == null,
            onCta = { launchUpdate(scope, { updateState = it }, requests, release, { checked = it }, downloadJob) },
            secondaryCta = download?.let { Localizer.translate("update.cancelDownload") },
            onSecondary = { cancelUpdate(requests, downloadJob, { updateState = it }) },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (release.notes.isNotBlank()) {
                    releaseNotesView(markdown = release.notes)
                }
                Text(
                    Localizer.translate("update.allReleases"),
                    modifier = Modifier.clickable { uriHandler.openUri(release.releasesUrl) },
                    color = AppTheme.colors.navy,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

private fun startUpdate(scope: CoroutineScope, setBusy: (Boolean) -> Unit, setChecked: (Boolean) -> Unit, importer: ConfigImporter, setInfo: (AppRelease?) -> Unit) {
    // Set before launching so the row is disabled at once, not only once the coroutine runs.
    setBusy(true)
    scope.launch {
        val release = importer.checkForUpdate()
        setInfo(release)
        setBusy(false)
        // Set even when release is null; the sheet still stays hidden because it also needs
        // updateInfo.
        setChecked(true)
    }
}

/**
 * Only hides the sheet; the release stays in updateInfo, so the row keeps its new-version text.
 */
private fun stopUpdate(setChecked: (Boolean) -> Unit) {
    setChecked(false)
}

private fun launchUpdate(scope: CoroutineScope, setState: (UpdateDownloadProgress?) -> Unit, requests: PlatformRequests, release: AppRelease, setChecked: (Boolean) -> Unit, job: MutableState<Job?>) {
    job.value = scope.launch {
        // Setting 0 percent before the platform call makes download non-null at once, locking the
        // sheet before any progress callback.
        setState(UpdateDownloadProgress(percent = 0))
        requests.downloadVerifyAndInstallApk(
            downloadUrl = release.downloadUrl,
            sha256 = release.sha256.orEmpty(),
            displayName = "ObBox",
            progress = { setState(it) },
            onInstalled = {
                setChecked(false)
                setState(null)
                job.value = null
            },
        ).onFailure { error ->
            setState(UpdateDownloadProgress(percent = 0, statusText = "update:failed:${error.message.orEmpty()}"))
            // updateState keeps the failure text, so the sheet stays locked and shows it with the
            // cancel action.
            job.value = null
        }
    }
}

private fun cancelUpdate(requests: PlatformRequests, job: MutableState<Job?>, setState: (UpdateDownloadProgress?) -> Unit) {
    requests.cancelUpdateDownload { outcome ->
        when (outcome) {
            // The platform accepted the cancel: the local Job stops, and a cancelling status keeps
            // the sheet locked.
            UpdateCancellationResult.REQUESTED -> {
                job.value?.cancel()
                job.value = null
                setState(UpdateDownloadProgress(0, statusText = "update:cancelling"))
            }
            // Nothing was running, so clearing the state unlocks the sheet and re-enables install.
            UpdateCancellationResult.NOT_RUNNING -> {
                job.value?.cancel()
                job.value = null
                setState(null)
            }
            // Another owner holds the download, so the Job is left running and only the status
            // text changes.
            UpdateCancellationResult.OWNED_BY_OTHER -> setState(UpdateDownloadProgress(0, statusText = "update:otherBusy"))
        }
    }
}
