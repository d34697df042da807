/*
 * Holds a profile and, when run, suspends on the importer's syncProfile with that profile's id,
 * returning its OperationResult unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.OperationResult

internal class DeleteProfileCall(private val importer: ConfigImporter, private val profile: Profile) {
    suspend fun runSuspend(): OperationResult = importer.syncProfile(profile.id)
}
