/*
 * Wraps Compose state reads and writes in small helpers and uses them to run three asynchronous
 * settings flows: switching launch-at-login, requesting a permission while a flag shows it is in
 * progress, and checking for, downloading and cancelling an app update. The update flow shares a
 * release holder, a progress holder and a Job holder. launchUpdate stores the running Job so
 * cancelUpdate can stop it, and either path leaves progress and job null. The public getters and
 * setters only delegate to the private helpers, and the composables pass their arguments on
 * unchanged.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.norletor.app.shared.platform.PermissionChecker
import com.norletor.app.shared.platform.PermissionChecker2
import com.norletor.app.shared.platform.PlatformRequests
import com.norletor.app.shared.platform.StatusProvider
import com.norletor.app.shared.store.AppData
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelSnapshot
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.update.AppRelease
import com.norletor.app.shared.update.UpdateDownloadProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/*
 * Settings screen top-level functions: small state readers and writers, the update and
 * device flow helpers, and the public entry points that render the settings rows and panels.
 */
private fun readAppData(state: State<AppData>): AppData {
    return state.value
}

private fun readAppDataSnapshot(state: State<AppData>): AppData {
    return state.value
}

private fun readTunnelState(state: State<TunnelSnapshot>): TunnelSnapshot {
    return state.value
}

private fun readCurrentAppData(state: State<AppData>): AppData {
    return state.value
}

private fun readAppDataCopy(state: State<AppData>): AppData {
    return state.value
}

private fun readSelectedSet(state: State<Set<String>>): Set<String> {
    return state.value
}

/**
 * Holds null whenever no update download is running, because both launchUpdate's cleanup and
 * cancelUpdate write null back.
 */
private fun readJob(state: MutableState<Job?>): Job? {
    return state.value
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readUpdateInfo(state: MutableState<AppRelease?>): AppRelease? {
    return state.value
}

private fun readChecked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readUpdateState(state: MutableState<UpdateDownloadProgress?>): UpdateDownloadProgress? {
    return state.value
}

private fun readCounter(state: MutableState<Int>): Int {
    return state.value
}

private fun readEnabled(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeEnabled(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeVisible(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeCounter(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun writeBusy(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun writeUpdateInfo(state: MutableState<AppRelease?>, info: AppRelease?) {
    state.value = info
}

private fun writeChecked(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeUpdateState(state: MutableState<UpdateDownloadProgress?>, progress: UpdateDownloadProgress?) {
    state.value = progress
}

private fun clearEnabled(state: MutableState<Boolean>) {
    state.value = false
}

private fun markEnabled(state: MutableState<Boolean>) {
    state.value = true
}

private fun clearChecked(state: MutableState<Boolean>) {
    writeChecked(state, false)
}

private fun getSpan(): Int {
    return 2
}

private fun startFlagUpdate(scope: CoroutineScope, statusProvider: StatusProvider, state: MutableState<Boolean>, flag: Boolean) {
    // A success stores the requested flag, but a failure always writes false instead of restoring
    // the old value, so a failed enable and a failed disable both end with the state off.
    scope.launch { statusProvider.setLaunchAtLogin(flag).onSuccess { writeFlag(state, flag) }.onFailure { clearEnabled(state) } }
}

private fun launchDeviceSetup(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    permissionChecker: PermissionChecker,
) {
    // The flag is set before launching so it is already true on the next frame; the finally block
    // resets it even if requestPermission throws or the coroutine is cancelled.
    writeEnabled(state, true)
    scope.launch {
        try {
            permissionChecker.requestPermission()
        } finally {
            writeEnabled(state, false)
        }
    }
}

private fun incrementCounter(importer: ConfigImporter, state: MutableState<Int>) {
    // Read, add one, write back: a counter at 3 becomes 4, then the tunnel state is refreshed.
    writeCounter(state, readCounter(state) + 1)
    importer.refreshTunnelState()
}

private fun requestIncrement(grantChecker: PermissionChecker2, importer: ConfigImporter, state: MutableState<Int>) {
    // The increment runs inside the callback given to whenGranted, so the counter and the refresh
    // change only if that callback is invoked.
    grantChecker.whenGranted { incrementCounter(importer, state) }
}

private fun startUpdate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    importer: ConfigImporter,
    state: MutableState<AppRelease?>,
    requests: MutableState<Boolean>,
) {
    // Busy is raised before the fetch, and the also step lowers it after either handler has run. A
    // success stores the release, while a failure leaves the release untouched and sets the
    // requests flag to true.
    writeBusy(busy, true)
    scope.launch { importer.fetchUpdate().onSuccess { state.value = it }.onFailure { requests.value = true }.also { writeBusy(busy, false) } }
}

private fun launchUpdate(
    scope: CoroutineScope,
    progress: MutableState<UpdateDownloadProgress?>,
    requests: PlatformRequests,
    releaseInfo: AppRelease,
    state: MutableState<AppRelease?>,
    job: MutableState<Job?>,
) {
    // Progress starts at 0 rather than null, so a progress display can appear before the first
    // report arrives.
    writeUpdateState(progress, UpdateDownloadProgress(0))
    val nextJob = scope.launch {
        try {
            // Only a success clears the pending release; a failed download leaves it set so the
            // update can still be offered.
            requests.fetchUpdate(releaseInfo).onSuccess { state.value = null }
        } finally {
            // Runs on completion, failure and cancellation alike, so progress and job never stay
            // set after the coroutine ends.
            writeUpdateState(progress, null)
            writeJob(job, null)
        }
    }
    // The Job can be stored only after launch returns it, which is what makes the download
    // reachable from cancelUpdate.
    writeJob(job, nextJob)
}

private fun cancelUpdate(
    requests: PlatformRequests,
    job: MutableState<Job?>,
    progress: MutableState<UpdateDownloadProgress?>,
) {
    // Progress and job are cleared right away instead of waiting for the cancelled coroutine's
    // finally block. When no job is stored, the safe call skips the cancel and the notice is still
    // shown.
    requests.reset()
    readJob(job)?.cancel()
    writeJob(job, null)
    writeUpdateState(progress, null)
    NoticeManager.showInfo(Localizer.translate("update.canceled"))
}

/**
 * All five getters return the state's current value; reading it during composition makes the
 * caller recompose when that value changes.
 */
fun getAppData(state: State<AppData>): AppData = readAppData(state)

fun getLatestAppData(state: State<AppData>): AppData = readAppDataSnapshot(state)

fun getTunnelState(state: State<TunnelSnapshot>): TunnelSnapshot = readTunnelState(state)

fun getCachedAppData(state: State<AppData>): AppData = readCurrentAppData(state)

fun getAppState(state: State<AppData>): AppData = readAppDataCopy(state)

/**
 * Each setter replaces the held value, which recomposes every reader of that state.
 */
fun setFlag(state: MutableState<Boolean>, flag: Boolean) {
    writeFlag(state, flag)
}

fun setEnabled(state: MutableState<Boolean>, flag: Boolean) {
    writeEnabled(state, flag)
}

fun setUpdateInfo(state: MutableState<AppRelease?>, info: AppRelease?) {
    writeUpdateInfo(state, info)
}

fun setChecked(state: MutableState<Boolean>, flag: Boolean) {
    writeChecked(state, flag)
}

fun setBusy(state: MutableState<Boolean>, flag: Boolean) {
    writeBusy(state, flag)
}

fun setUpdateState(state: MutableState<UpdateDownloadProgress?>, progress: UpdateDownloadProgress?) {
    writeUpdateState(state, progress)
}

fun setJob(state: MutableState<Job?>, job: Job?) {
    writeJob(state, job)
}

@Composable
fun renderStatusPanel(statusProvider: StatusProvider) {
    // Forwards the status provider unchanged.
    LoginItemRow(statusProvider)
}

@Composable
fun renderUpdateAction(importer: ConfigImporter, requests: PlatformRequests) {
    // Passes the importer and platform requests straight through to the update row.
    updateRow(importer, requests)
}

@Composable
fun renderConfirm(importer: ConfigImporter, onFirst: () -> Unit, onSecond: () -> Unit) {
    // The two callbacks are forwarded in the same order they are received.
    configurationSettings(importer, onFirst, onSecond)
}

@Composable
fun renderScreen(importer: ConfigImporter) {
    // Forwards the importer unchanged.
    GeneralSettings(importer)
}
