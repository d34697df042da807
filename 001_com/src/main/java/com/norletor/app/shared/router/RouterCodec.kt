/*
 * Shared JSON codec tolerating unknown keys, plus a RouterService factory.
 */
package com.norletor.app.shared.router

import kotlinx.serialization.json.Json

val json: Json = Json {
    ignoreUnknownKeys = true
}

fun create(port: Int?): RouterService = RouterClient(port)
