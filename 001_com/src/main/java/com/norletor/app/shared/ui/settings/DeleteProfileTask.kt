/*
 * Same shape as DeleteProfileCall: running it suspends on syncProfile with the stored profile's id
 * and hands back the importer's result.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.Notice

internal class DeleteProfileTask(private val importer: ConfigImporter, private val profile: Profile) {
    suspend fun runSuspend(): Notice = importer.syncProfile(profile.id)
}
