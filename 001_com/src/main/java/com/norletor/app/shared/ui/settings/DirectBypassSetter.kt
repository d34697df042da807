/*
 * Passes the boolean straight to the config importer's setDirectBypass, unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.sync.ConfigImporter

class DirectBypassSetter(private val target: ConfigImporter) {
    fun apply(z: Boolean) { target.setDirectBypass(z) }
}
