/*
 * Deserializes a versioned client bundle and offers read-only views over the outbounds in its
 * `config` JSON. A lazily parsed outbound list feeds a first-wins tag index. The policy and group
 * accessors use the index to keep only those tags declared in `view` that actually exist. When
 * none exist, they fall back to selectors named by `flags` or to group-type outbounds found in the
 * config. Nothing is parsed until first access.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Versioned client config bundle: the opaque `config` JsonObject plus the declared selector `view`,
 * `directTag`, `ruleSets` and related metadata needed to render it.
 */
@Serializable
data class ClientBundle(
    val format: String = "",
    val version: Int = 0,
    val generatedAt: String = "",
    val fingerprint: String = "",
    val router: BundleRouter,
    val kernel: String = "",
    val config: JsonObject,
    val flags: List<BundleFlag> = emptyList(),
    val directTag: String = "",
    val ruleSets: List<BundleRuleSet> = emptyList(),
    val view: BundleView = BundleView(),
    val source: JsonObject? = null,
    val ruleFiles: JsonObject = JsonObject(emptyMap()),
    val failover: JsonArray? = null,
    val contentFilter: JsonObject? = null,
) {
    /** Outbounds parsed from `config["outbounds"]`; entries without a tag are skipped. */
    private val outbounds: List<OutboundView> by lazy { parse() }

    /** Outbounds by tag; the first outbound with a given tag wins. */
    private val byTag: Map<String, OutboundView> by lazy {
        buildMap {
            for (ob in outbounds) {
                // When tags repeat, the later entry is ignored, so two outbounds tagged "a"
                // resolve to the first one in config order.
                if (!containsKey(ob.tag)) {
                    put(ob.tag, ob)
                }
            }
        }
    }

    /**
     * Reads only the declared view groups, so a "failover" entry counts even when no outbound
     * carries its tag.
     */
    fun hasFailover(): Boolean = view.groups.any { it.type == "failover" }

    fun outbound(tag: String): OutboundView? = byTag[tag]

    /**
     * The result follows the order of `config["outbounds"]` and can contain a repeated tag.
     */
    fun selectorTags(): List<String> = outbounds.filter { it.type == "selector" }.map { it.tag }

    /** Fallback POLICY selectors when view.policies is empty (= flag-driven selectors). */
    fun policies(): List<OutboundView> = flags.mapNotNull { outbound(it.selector) }

    /** Fallback routing GROUPS (= selector|urltest|loadbalance, non-policy, not failover). */
    fun groups(): List<OutboundView> {
        // Outbounds named by any flag's selector count as policies, so they are removed from the
        // derived groups.
        val policyTags = flags.map { it.selector }.toSet()
        return outbounds.filter { ob ->
            val isGroup = ob.type == "selector" || ob.type == "urltest" || ob.type == "loadbalance"
            // Outbounds whose tag starts with "__fo:" are left out even when their type qualifies.
            isGroup && ob.tag !in policyTags && !ob.tag.startsWith("__fo:")
        }
    }

    /**
     * Tags from view.policies (order preserved) that exist among the outbounds. Falls back to the
     * flag-driven [policies] when none of them do.
     */
    fun policyTags(): List<String> =
        view.policies.map { it.tag }.filter { byTag.containsKey(it) }.ifEmpty { policies().map { it.tag } }

    /**
     * Tags from view.groups (order preserved) that exist among the outbounds. Falls back to the
     * derived [groups] when none of them do.
     */
    fun groupTags(): List<String> =
        view.groups.map { it.tag }.filter { byTag.containsKey(it) }.ifEmpty { groups().map { it.tag } }

    private fun parse(): List<OutboundView> {
        // If `outbounds` is missing or is not an array, the result is empty. Every tag lookup then
        // returns null, and the fallback lists are empty too.
        val arr = config["outbounds"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { ob ->
            val o = ob as? JsonObject ?: return@mapNotNull null
            // Entries that are not objects, or whose tag is absent, not a primitive, or JSON null,
            // are dropped.
            val tag = (o["tag"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            OutboundView(
                tag = tag,
                type = (o["type"] as? JsonPrimitive)?.contentOrNull ?: "",
                members = (o["outbounds"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
                default = (o["default"] as? JsonPrimitive)?.contentOrNull,
                url = (o["url"] as? JsonPrimitive)?.contentOrNull,
                expected = (o["expected_status"] as? JsonPrimitive)?.contentOrNull ?: "",
                interval = (o["interval"] as? JsonPrimitive)?.contentOrNull,
                tolerance = (o["tolerance"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull(),
                detour = (o["detour"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
