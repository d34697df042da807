/*
 * Holds a profile and, when run, suspends on the importer's syncProfile with that profile's id,
 * returning its Notice unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.Notice

internal class DeleteProfileCall(private val importer: ConfigImporter, private val profile: Profile) {
    suspend fun runSuspend(): Notice = importer.syncProfile(profile.id)
}
