/*
 * Passes the boolean straight to the config importer's setGoogleCnRewrite, unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.sync.ConfigImporter

class GoogleCnRewriteSetter(private val target: ConfigImporter) {
    fun apply(z: Boolean) { target.setGoogleCnRewrite(z) }
}
