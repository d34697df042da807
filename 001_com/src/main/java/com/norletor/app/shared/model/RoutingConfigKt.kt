/*
 * Reads the profile.routing.custom node of a bundle's raw JSON into a RoutingProfile, filling
 * empty name and icon with defaults. readString is the shared reader that both this parser and
 * RoutingProfile use for string fields.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.booleanOrNull

/**
 * 从 [ClientBundle] 的原始 JSON 中读取 profile.routing.custom 前置自定义分流配置；
 * 没有 profile 节点时返回 null。
 */
public fun ClientBundle.parseRouting(): RoutingProfile? {
    // Null only when source is absent or profile is not an object; a profile lacking routing still
    // yields a result.
    val profile = source?.get("profile") as? JsonObject ?: return null
    val routing = profile["routing"] as? JsonObject
    // A missing or non-object routing or custom falls back to an empty object, so every default
    // below applies.
    val custom = routing?.get("custom") as? JsonObject ?: JsonObject(emptyMap())
    // enabled is false only for a literal JSON false; an absent key, null or "yes" gives null from
    // booleanOrNull and stays true.
    return RoutingProfile(
        name = custom.readString("name").ifEmpty { "前置自定义分流" },
        icon = custom.readString("icon").ifEmpty { "misc:pin" },
        enabled = (custom["enabled"] as? JsonPrimitive)?.booleanOrNull != false,
        routingCustom = custom["rules"] as? JsonArray,
    )
}

/**
 * Gives "" for a missing key, a non-primitive value or JSON null; otherwise the trimmed content,
 * e.g. " a " becomes "a".
 */
public fun JsonObject.readString(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
