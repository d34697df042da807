/*
 * Holds the shared kotlinx Json instance that ignores unknown keys, the URL pattern for router
 * addresses, and the helpers that read rule-set tags from region rules and match a country code
 * against a region catalog.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object JsonCodec {

    @JvmStatic
    val json: Json = Json {
        ignoreUnknownKeys = true
    }

    fun json(): Json = json

    fun parseToJsonElement(text: String): JsonElement = json.parseToJsonElement(text)

    /** An http or https base URL with an optional port and path. */
    val publicKeyRegex = Regex("^https?://[A-Za-z0-9.\\-\\[\\]:]+(/\\S*)?$")

    fun urlRegex(): Regex = publicKeyRegex

    /**
     * The catalog used when no router supplies region groups: one default group that sends
     * everything through the proxy, so a share profile always has a group to build from.
     */
    fun defaultRegionCatalog(): RegionCatalog =
        RegionCatalog(groups = listOf(RegionGroup(id = "global", regionMatch = "outside", catchAll = "proxy", default = true)))

    /**
     * The rule-set tag a geosite, geoip or ruleset rule names (`geoip` + `cn` gives `geoip-cn`);
     * null for every other rule type.
     */
    fun ruleSetTagOf(rule: RegionRule): String? = when (rule.type) {
        "geosite", "geoip" -> "${rule.type}-${rule.value.trim()}"
        "ruleset" -> rule.value.trim()
        else -> null
    }

    /** Every rule set a rule uses: its listed sets, then the tag it names. */
    fun ruleSetsOf(rule: RegionRule): List<RegionRuleSet> =
        rule.sets + listOfNotNull(ruleSetTagOf(rule)?.let { RegionRuleSet(it) })

    fun expandRule(rule: RegionRule): List<RegionRuleSet> = ruleSetsOf(rule)

    /**
     * The first group whose region list holds [countryCode] (ignoring case), or, for a group
     * matching "outside", does not hold it.
     */
    fun matchRegion(catalog: RegionCatalog, countryCode: String): RegionGroup? =
        catalog.groups.firstOrNull { group ->
            group.regions.any { it.equals(countryCode, ignoreCase = true) } == (group.regionMatch != "outside")
        }
}
