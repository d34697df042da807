/*
 * Adapts a string-to-string native invoker to RuleEngine. translate parses the input, wraps it
 * with the method name and any stored geo tags, and returns the raw reply unless that reply
 * carries nativeError. setGeoTags is answered locally and stores tags for later envelopes; close
 * clears them.
 */
package com.norletor.app.shared.engine

import com.norletor.app.shared.model.JsonCodec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * [RuleEngine] that wraps each call in a JSON envelope carrying
 * `method` and `input` (already-parsed JSON) and hands it to [invoker],
 * returning the serialized result.
 *
 * `close()` only marks the wrapper so subsequent calls fail fast.
 */
class NativeEngine(
    private val invoker: (String) -> String,
) : RuleEngine {

    /**
     * Once close sets this, every translate call throws IllegalStateException before any parsing.
     */
    private var closed: Boolean = false
    /**
     * Holds the non-empty tag array from the last setGeoTags call; when it is null, envelopes
     * leave out geoTags.
     */
    private var geoTags: JsonArray? = null

    override fun translate(method: String, input: String): String {
        if (closed) error("Native engine closed")
        // Pass input down as a parsed JSON element; blank input becomes an empty object.
        val inputJson: JsonElement = if (input.isBlank()) {
            JsonObject(emptyMap())
        } else {
            // Malformed input throws here, before the invoker is reached.
            JsonCodec.json.parseToJsonElement(input)
        }
        // setGeoTags is handled locally: the tags are stashed and injected
        // into every subsequent envelope.
        if (method == "setGeoTags") {
            val tags = (inputJson as? JsonObject)?.get("tags") as? JsonArray
            // An empty or missing array clears earlier tags: {"tags":[]} gives count 0 and nothing
            // is added to later envelopes.
            geoTags = tags?.takeIf { it.isNotEmpty() }
            return buildJsonObject {
                put("ok", true)
                put("count", tags?.size ?: 0)
            }.toString()
        }
        val envelope = buildJsonObject {
            put("method", method)
            put("input", inputJson)
            geoTags?.let { put("geoTags", it) }
        }.toString()
        val raw = invoker(envelope)
        // A response carrying `nativeError` is turned into a
        // NativeEngineException rather than returned as a result.
        val asObject = runCatching {
            // A reply that is not a JSON object becomes null here and is returned unchanged.
            JsonCodec.json.parseToJsonElement(raw) as? JsonObject
        }.getOrNull()
        val nativeError = asObject?.get("nativeError") as? JsonPrimitive
        if (nativeError != null) {
            throw NativeEngineException(nativeError.content)
        }
        return raw
    }

    /**
     * Passes blank input, so the native side receives an empty object.
     */
    override fun translate(method: String): String = translate(method, "")

    override fun close() {
        closed = true
        geoTags = null
    }
}
