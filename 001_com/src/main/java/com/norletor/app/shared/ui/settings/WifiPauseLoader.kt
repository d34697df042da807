/*
 * Runs one release request as a suspend call. It streams download progress into shared Compose
 * state and clears that state when the call ends, whether it succeeds, fails or is cancelled.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.runtime.MutableState
import com.norletor.app.shared.platform.PlatformRequests
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.update.AppRelease
import com.norletor.app.shared.update.UpdateDownloadProgress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

private class WifiPauseLoader(
    private val platformRequests: PlatformRequests,
    private val appRelease: AppRelease,
    private val progress: MutableState<UpdateDownloadProgress?>,
    private val checking: MutableState<Boolean>,
    private val job: MutableState<Job?>,
) {
    suspend operator fun invoke() {
        try {
            val error = platformRequests.request(appRelease) { progress.value = it }
            // A null result means success and ends the checking state; any other result is shown
            // as an error and leaves checking unchanged.
            if (error == null) checking.value = false else NoticeManager.showError(error)
        } catch (e: CancellationException) {
            // 取消时静默结束
        } finally {
            // Runs on every exit path, so progress and the stored job are cleared even after
            // cancellation.
            progress.value = null
            job.value = null
        }
    }
}
