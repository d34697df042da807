/*
 * Reads typed fields from a JSON object leniently, returning an empty or zero default instead of
 * throwing when a key is missing or holds the wrong kind of value.
 */
package com.norletor.app.shared.failover

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object JsonFields {
    private fun readString(obj: JsonObject, key: String): String {
        // A JSON null, or a nested object or array, yields an empty string.
        return (obj[key] as? JsonPrimitive)?.contentOrNull ?: ""
    }

    private fun readLong(obj: JsonObject, key: String): Long {
        // A fractional or non-numeric value yields 0, so a result of 0 also stands for a missing
        // field.
        return (obj[key] as? JsonPrimitive)?.longOrNull ?: 0L
    }

    private fun readBoolean(obj: JsonObject, key: String): Boolean {
        return (obj[key] as? JsonPrimitive)?.booleanOrNull ?: false
    }

    private fun readObject(obj: JsonObject, key: String): JsonObject {
        // A non-object value yields an empty object, so callers can keep reading from it without a
        // null check.
        return obj[key] as? JsonObject ?: JsonObject(emptyMap())
    }

    private fun readLogs(obj: JsonObject): List<String> {
        val logs = (obj["logs"] as? JsonArray) ?: JsonArray(emptyList())
        // Entries that are nested or null are dropped rather than failing the whole list.
        return logs.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }

    fun getString(obj: JsonObject, key: String): String = readString(obj, key)

    fun getLogs(obj: JsonObject): List<String> = readLogs(obj)

    fun getObject(obj: JsonObject, key: String): JsonObject = readObject(obj, key)

    fun getLong(obj: JsonObject, key: String): Long = readLong(obj, key)

    fun getBoolean(obj: JsonObject, key: String): Boolean = readBoolean(obj, key)
}
