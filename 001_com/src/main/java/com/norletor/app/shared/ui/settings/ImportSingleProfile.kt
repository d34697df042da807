/*
 * Runs one pair request for the stored profile id on the importer and returns its Notice
 * as is.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.Notice

internal class ImportSingleProfile(private val importer: ConfigImporter, private val profileId: String) {
    suspend fun runSuspend(): Notice = importer.pair(profileId)
}
