/*
 * Holds a lookup's elapsed milliseconds, its addresses, and an optional error message.
 */
package com.norletor.app.shared.route

data class RouteDns(
    val ms: Long,
    val addresses: List<String>,
    val error: String? = null,
)
