/*
 * Runs one pair request for the stored profile id on the importer and returns its OperationResult
 * as is.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.OperationResult

internal class ImportSingleProfile(private val importer: ConfigImporter, private val profileId: String) {
    suspend fun runSuspend(): OperationResult = importer.pair(profileId)
}
