/*
 * Passes the boolean straight to the config importer's setBlockQuic, unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.sync.ConfigImporter

class BlockQuicSetter(private val target: ConfigImporter) {
    fun apply(z: Boolean) { target.setBlockQuic(z) }
}
