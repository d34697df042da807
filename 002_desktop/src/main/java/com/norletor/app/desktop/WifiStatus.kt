/*
 * Reports Wi-Fi state by running nmcli once per query and parsing its terse ACTIVE,SSID listing.
 * currentConnection runs the command and reduces every failure to "none". parseNmcli picks the
 * active line and unescapes its SSID. The probe object and currentSsid both build on that same
 * status/SSID pair.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.platform.LocationPermissionState
import com.norletor.app.shared.platform.NetworkState
import com.norletor.app.shared.platform.PermissionChecker2
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Current Wi-Fi connection state, read from NetworkManager via `nmcli`.
 */
object WifiStatus {
    /** Connectivity provider that reports the current Wi-Fi state. */
    val probe: PermissionChecker2 = object : PermissionChecker2 {
        // The mode is always Unknown. runOnMain runs the action immediately on the calling thread.
        override val permissionState: LocationPermissionState = LocationPermissionState.Granted
        override fun whenGranted(action: () -> Unit) {
            action()
        }

        override suspend fun requestPermission(): NetworkState =
            withContext(Dispatchers.IO) {
                val (status, ssid) = currentConnection()
                // parseNmcli pairs "connected" only with a non-null SSID, so the !! below holds
                // for that branch.
                when (status) {
                    "connected" -> NetworkState.Connected(ssid!!)
                    "hidden" -> NetworkState.Hidden
                    else -> NetworkState.None
                }
            }
    }

    /**
     * The connection status and the SSID from a single `nmcli` call:
     * "connected" with the SSID, "hidden" when the active entry has an
     * empty SSID, "none" otherwise or when `nmcli` fails.
     */
    fun currentConnection(): Pair<String, String?> = runCatching {
        // --rescan no makes nmcli list its cached scan results instead of starting a new scan.
        val p = ProcessBuilder(
            "nmcli", "-t", "-f", "ACTIVE,SSID", "device", "wifi", "list", "--rescan", "no",
        ).redirectErrorStream(true).start()
        // readAllBytes blocks until the stream closes, so the 5-second wait on the next line
        // starts only after output ends.
        val out = p.inputStream.readAllBytes().decodeToString()
        // A timeout or a nonzero exit gives the same result as no active network.
        if (p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0) parseNmcli(out) else ("none" to null)
    }.getOrDefault("none" to null)

    /**
     * Parses `nmcli -t -f ACTIVE,SSID device wifi list`.
     *
     * The first line starting with `yes:` is the active network; the rest
     * of that line is its SSID, with backslash escapes removed.
     */
    fun parseNmcli(output: String): Pair<String, String?> {
        for (line in output.lineSequence()) {
            if (line.startsWith("yes:")) {
                // For example, "yes:Home\:Net" gives the SSID "Home:Net", since nmcli's terse
                // output escapes colons with a backslash.
                val ssid = unescape(line.removePrefix("yes:"))
                // A bare "yes:" line means an active network with an empty SSID, reported as
                // hidden.
                return if (ssid.isEmpty()) "hidden" to null else "connected" to ssid
            }
        }
        return "none" to null
    }

    /** Drops each backslash and keeps the character following it. */
    private fun unescape(raw: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            // A backslash at the very end has no following character and is kept as it is.
            if (c == '\\' && i + 1 < raw.length) {
                sb.append(raw[i + 1])
                i += 2
            } else {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }

    /** The currently active Wi-Fi SSID, or null if not connected. */
    fun currentSsid(): String? {
        val (status, ssid) = currentConnection()
        // takeIf also returns null for "hidden" and "none", whose SSID is already null.
        return ssid?.takeIf { status == "connected" }
    }
}
