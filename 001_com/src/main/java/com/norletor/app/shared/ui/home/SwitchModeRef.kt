/*
 * Wraps a ConfigImporter as a (String) -> Unit function object that forwards each tag to
 * selectMatchingProfile.
 */
package com.norletor.app.shared.ui.home

import com.norletor.app.shared.sync.ConfigImporter

/** Function reference to [ConfigImporter.selectMatchingProfile]. */
internal class SwitchModeRef(private val importer: ConfigImporter) : (String) -> Unit {
    override operator fun invoke(tag: String) {
        importer.selectMatchingProfile(tag)
    }
}
