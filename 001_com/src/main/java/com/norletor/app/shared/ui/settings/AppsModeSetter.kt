/*
 * Passes the apps-mode string straight to the config importer's setAppsMode.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.sync.ConfigImporter

class AppsModeSetter(private val target: ConfigImporter) {
    fun apply(s: String) { target.setAppsMode(s) }
}
