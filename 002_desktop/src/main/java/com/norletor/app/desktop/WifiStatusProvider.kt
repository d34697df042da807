package com.norletor.app.desktop

import com.norletor.app.shared.platform.LocationPermissionState
import com.norletor.app.shared.platform.NetworkState
import com.norletor.app.shared.platform.PermissionChecker2
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Desktop connectivity provider that reads the Wi-Fi status through [HelperClient]
 * and exposes it as a [PermissionChecker2].
 */
class WifiStatusProvider(private val source: HelperClient) {

    @Volatile private var lastStatus: String = "none"

    /** Blocking query of the helper's Wi-Fi status; caches the status and falls back to "none" on failure. */
    fun queryWifiState(): Pair<String, String?> {
        // Any exception from the helper becomes ("none", null), so callers never see a failure.
        val result = runCatching {
            runBlocking { source.getWifiInfo() }
        }.getOrElse { "none" to null }
        lastStatus = result.first
        return result
    }

    /** Connectivity provider backed by this instance. */
    val platform: PermissionChecker2 = object : PermissionChecker2 {
        override val permissionState: LocationPermissionState get() {
            // The refresh runs in the background, so the return below uses the status cached by an
            // earlier query, not this one.
            thread(isDaemon = true, name = "wifi-read") { queryWifiState() }
            return if (lastStatus == "denied") LocationPermissionState.NeedPermission else LocationPermissionState.Granted
        }

        override fun whenGranted(onDone: () -> Unit) {
            // If the settings process fails to start, the error is ignored and the wait below
            // still runs.
            runCatching {
                ProcessBuilder("cmd", "/c", "start", "", "ms-settings:privacy-location").start()
            }
            // Poll up to 120s for location access to be granted, then notify on the Swing thread.
            thread(isDaemon = true, name = "location-wait") {
                waitForLocation(onDone)
            }
        }

        // Moved to the IO dispatcher because queryWifiState blocks its thread.
        override suspend fun requestPermission(): NetworkState = withContext(Dispatchers.IO) {
            val (status, ssid) = queryWifiState()
            // A "connected" status with a null or empty ssid maps to Hidden, so Connected always
            // carries a non-empty name.
            when (status) {
                "connected" -> if (ssid.isNullOrEmpty()) NetworkState.Hidden else NetworkState.Connected(ssid)
                "hidden" -> NetworkState.Hidden
                "denied" -> NetworkState.NeedPermission
                else -> NetworkState.None
            }
        }

        private fun waitForLocation(onDone: () -> Unit) {
            // With one-second sleeps, this polls at most about 120 times. onDone runs whether
            // access was granted or the deadline passed.
            val deadline = System.currentTimeMillis() + 120_000
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(1000)
                if (queryWifiState().first != "denied") break
            }
            javax.swing.SwingUtilities.invokeLater { onDone() }
        }
    }

    /**
     * An empty ssid becomes null, as does any status other than "connected".
     */
    fun connectedSsid(): String? = queryWifiState().let { (status, ssid) ->
        if (status == "connected") ssid?.takeIf { it.isNotEmpty() } else null
    }
}
