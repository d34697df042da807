/*
 * Measures handshake and probe latency for hosts and URLs. It passes the current DNS servers to
 * the helper or the engine runner and turns failures and non-positive results into null.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.platform.RecordStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NetworkCheckerImpl(
    private val platform: DesktopPlatform,
    ) : RecordStore {
    /**
     * A failed DNS query is logged and gives an empty string, so the measurement still runs.
     */
    private suspend fun queryDns(): String {
        val dns = runCatching { platform.helperClient.networkDns().joinToString(",") }
        dns.exceptionOrNull()?.let { platform.appendLog("network dns: ${it.message}") }
        return dns.getOrDefault("")
    }

    /**
     * Runs the block once on the IO dispatcher and logs any exception; results of zero or below
     * become null, so 0 gives null and 35 gives 35.
     */
    private suspend fun retrying(name: String, block: suspend () -> Int): Int? =
        withContext(Dispatchers.IO) {
            runCatching { block() }
                .onFailure { platform.appendLog("$name failed: ${it.message}") }
                .getOrNull()
                ?.takeIf { it > 0 }
        }

    override suspend fun countRecords(host: String): Int? = retrying("handshake") {
        val dns = queryDns()
        // On Linux the handshake goes through the helper client, and elsewhere through the engine
        // runner.
        if (DesktopPaths.getIsLinux())
            platform.helperClient.handshake(host, dns)
        else platform.engineRunner.handshake(host, dns)
    }

    override suspend fun saveRecord(url: String, method: String, timeout: Int, map: String): Int? = 
        retrying("probe"){
            platform.engineRunner.probeLatency(url, queryDns(), method, timeout, map)
        }
}
