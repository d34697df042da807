/*
 * Passes the boolean straight to the config importer's setIpv6, unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.sync.ConfigImporter

class Ipv6Setter(private val target: ConfigImporter) {
    fun apply(z: Boolean) { target.setIpv6(z) }
}
