/*
 * Holds one serializable record whose properties all have defaults, so JSON missing any key still
 * decodes and a no-argument instance starts empty.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The parts, nodes and fields properties are kept as raw JSON trees rather than typed models;
 * error is the only nullable property and defaults to null.
 */
@Serializable
data class PhoneSubscription(
    val parts: List<JsonElement> = emptyList(),
    val sourceKey: String = "",
    val nodes: JsonArray = JsonArray(emptyList()),
    val fields: JsonObject = JsonObject(emptyMap()),
    val updatedAt: Long = 0,
    val lastAt: Long = 0,
    val lastDay: String = "",
    val error: String? = null,
)
