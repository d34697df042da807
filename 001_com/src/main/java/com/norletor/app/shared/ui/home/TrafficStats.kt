/*
 * Holds preformatted traffic display strings, with a dash as each field's placeholder.
 */
package com.norletor.app.shared.ui.home

internal data class TrafficStats(
    val connections: String = "—",
    val up: String = "—",
    val down: String = "—",
)
