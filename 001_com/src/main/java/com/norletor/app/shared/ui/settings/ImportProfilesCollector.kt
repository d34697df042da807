/*
 * Pairs each given profile id through the importer in turn and reduces all the outcomes to a
 * single Notice.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeKind
import com.norletor.app.shared.sync.Notice

internal class ImportProfilesCollector(private val profileIds: List<String>, private val repository: ConfigImporter) {
    suspend fun runSuspend(): Notice {
        val results = ArrayList<Notice>(profileIds.size)
        // An error does not stop the loop, so every later id is still paired.
        for (item in profileIds) {
            val result = repository.pair(item)
            results.add(result)
        }
        // The first failed result wins; otherwise the last one is reported.
        return results.firstOrNull { result -> result.kind == NoticeKind.Error } ?: results.last()
    }
}
