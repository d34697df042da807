/*
 * Runs an endless refresh loop for a connections screen. Each tick it recomputes the raw-mode flag
 * from the running tunnel's route config, then loads either the connection list or the log tail,
 * depending on the selected tab. Loading and sorting run on Dispatchers.Default through the nested
 * helper classes. Each helper returns null when its source is unchanged, so the Compose states are
 * written only when something changes.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.norletor.app.shared.kernel.KernelConnection
import com.norletor.app.shared.kernel.LocalStore
import com.norletor.app.shared.kernel.LogEntry
import com.norletor.app.shared.kernel.LogParser
import com.norletor.app.shared.route.HostRewriter
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ConnectionsRefreshLoop(
    private val tunnelStatus: TunnelStatus.Running?,
    private val listState: LazyListState,
    private val importer: ConfigImporter,
    private val rawModeState: MutableState<Boolean>,
    private val tabState: MutableState<String>,
    private val store: LocalStore?,
    private val connectionsState: MutableState<List<KernelConnection>>,
    private val listAtTopState: MutableState<Boolean>,
    private val logsState: MutableState<List<LogEntry>>,
) {

    // Polls every two seconds and refreshes only the data of the visible tab.
    suspend fun runSuspend() {
        // These hold the last raw inputs seen. Both start as null, so the first tick always
        // writes, even an empty list or empty log text.
        var prevLogs: String? = null
        var prevConns: List<KernelConnection>? = null
        while (true) {
            if (tunnelStatus != null) {
                // tunnelStatus is fixed for this instance, so the route check runs only when a
                // tunnel was running at construction. Otherwise the flag is forced false on every
                // tick.
                val routeUsed = withContext(Dispatchers.Default) { RouteCheckCoroutine(importer).runSuspend(this) }
                updateRawMode(rawModeState, routeUsed)
            } else {
                updateRawMode(rawModeState, false)
            }
            // Any other tab value refreshes nothing beyond the raw-mode flag.
            when (readTab(tabState)) {
                "conns" -> {
                    val snapshot = prevConns
                    val updated = withContext(Dispatchers.Default) { SortConnectionsCoroutine(store, snapshot).runSuspend(this) }
                    if (updated != null) {
                        // The unsorted list is kept for the next equality check, and only the
                        // sorted copy is published.
                        prevConns = updated.first
                        writeConnections(connectionsState, updated.second)
                    }
                }
                "logs" -> {
                    val snapshot = prevLogs
                    val result = withContext(Dispatchers.Default) { LogLoadCoroutine(importer, snapshot).runSuspend(this) }
                    if (result != null) {
                        val (text, entries) = result
                        prevLogs = text
                        // This is true only when the first item is visible with zero scroll
                        // offset, meaning the list sits at its very start.
                        val atBottom = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
                        updateSearchActive(listAtTopState, atBottom)
                        writeLogs(logsState, entries)
                    }
                }
            }
            // Cancelling the calling coroutine ends the loop here or at a withContext switch.
            delay(2_000)
        }
    }

    class RouteCheckCoroutine(private val importer: ConfigImporter) {
        suspend fun runSuspend(scope: CoroutineScope): Boolean = HostRewriter.isGoogleCnRewrite(importer.platform.tunnelConfig.lastError)
    }

    class SortConnectionsCoroutine(
        private val store: LocalStore?,
        private val current: List<KernelConnection>?,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): Pair<List<KernelConnection>, List<KernelConnection>>? {
            // A null store reads as no sites, and a list equal to the previous one skips sorting
            // and returns null.
            val sites = store?.getTestSites() ?: emptyList()
            if (sites == current) return null
            return sites to sites.sortedWith(ConnectionAgeComparator())
        }

        // Orders by total traffic, largest first.
        class ConnectionAgeComparator : Comparator<KernelConnection> {
            /**
             * The arguments are swapped to give descending order. If a has 10+5=15 and b has
             * 3+20=23, compareValues(23, 15) is positive, so b comes first.
             */
            override fun compare(a: KernelConnection, b: KernelConnection): Int =
                compareValues(b.download + b.upload, a.download + a.upload)
        }
    }

    class LogLoadCoroutine(
        private val importer: ConfigImporter,
        private val current: String?,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): Pair<String, List<LogEntry>>? {
            // Missing log text becomes empty, and text equal to the last load returns null, so
            // nothing is parsed again.
            val text = importer.platform.logText() ?: ""
            if (text == current) return null
            return text to LogParser.parseTail(text)
        }
    }
}

/*
 * Small state readers and writers the refresh loop runs on.
 */
private fun readTab(state: MutableState<String>): String {
    return state.value
}

private fun updateRawMode(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun updateSearchActive(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeConnections(state: MutableState<List<KernelConnection>>, connections: List<KernelConnection>) {
    state.value = connections
}

private fun writeLogs(state: MutableState<List<LogEntry>>, logs: List<LogEntry>) {
    state.value = logs
}
