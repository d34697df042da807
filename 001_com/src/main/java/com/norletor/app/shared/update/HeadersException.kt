/*
 * An IOException whose message lists the headers as "name: value" pairs joined by "; ".
 */
package com.norletor.app.shared.update

import java.io.IOException

class HeadersException(private val headers: List<Pair<String, String>>) : IOException(
    headers.joinToString("; ") { "${it.first}: ${it.second}" }
)
