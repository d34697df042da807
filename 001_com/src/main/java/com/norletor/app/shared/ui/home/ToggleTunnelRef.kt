/*
 * Wraps a ConfigImporter as a no-argument function object; each invocation calls toggleConnection on
 * it.
 */
package com.norletor.app.shared.ui.home

import com.norletor.app.shared.sync.ConfigImporter

/** Function reference to [ConfigImporter.toggleConnection]. */
internal class ToggleTunnelRef(private val importer: ConfigImporter) : () -> Unit {
    override operator fun invoke() {
        importer.toggleConnection()
    }
}
