/*
 * Reads a client bundle's test settings and its failover definitions by tag, for the views that
 * show a group's test URL, interval, tolerance and expected status.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object BundleSettingsReader {
    /** The bundle's test settings, or the defaults when it carries none. */
    fun resolveTestSettings(bundle: ClientBundle): TestSettings = bundle.view.testSettings ?: TestSettings()

    /** The failover definition whose "tag" is [tag]; null when the bundle has no such entry. */
    fun findFailoverByTag(bundle: ClientBundle, tag: String): JsonObject? =
        bundle.failover?.firstOrNull { readNonBlankString(it as? JsonObject, "tag") == tag } as? JsonObject

    /** The text at [key] of [obj]; null when it is missing, not a primitive or blank. */
    fun readNonBlankString(obj: JsonObject?, key: String): String? =
        (obj?.get(key) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
}
