/*
 * Compares an old and a new routing rule given as JSON objects and reports whether the new one
 * counts as changed. hasRuleChanges checks the entry first (mode, required ranges, directAnswer)
 * and then the bypass section (sets, then pending rules paired by a policy-and-sets key). It
 * returns at the first difference found. Private accessors read fields leniently, so missing or
 * wrongly typed fields become null, false or empty sets.
 */
package com.norletor.app.shared.store

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

fun hasRuleChanges(oldRule: JsonObject?, newRule: JsonObject?): Boolean {
  // A missing old rule never counts as a change, while a missing new rule always does.
  if (oldRule == null) return false
  if (newRule == null) return true
  if (oldRule == newRule) return false

  val oldEntry = oldRule["entry"] as? JsonObject ?: return false
  val newEntry = newRule["entry"] as? JsonObject ?: return true
  val oldMode = oldEntry.string("mode")
  val newMode = newEntry.string("mode")
  if (oldMode != newMode) return true
  // For whitelist mode only newly required ranges matter: old {a,b} with new {a} gives false, and
  // new {a,c} gives true. The bypass checks are skipped.
  if (oldMode == "whitelist") return !requiredRanges(oldEntry, oldRule).containsAll(requiredRanges(newEntry, newRule))
  // Turning directAnswer off counts as a change, but turning it on does not.
  if (oldEntry.boolean("directAnswer") && !newEntry.boolean("directAnswer")) return true

  val oldBypass = oldRule["bypass"] as? JsonObject ?: return false
  // A missing new bypass is treated as empty, so any old bypass sets then count as dropped.
  val newBypass = newRule["bypass"] as? JsonObject ?: JsonObject(emptyMap())
  val newBypassSets = newBypass.stringSet("sets")
  if (!newBypassSets.containsAll(oldBypass.stringSet("sets"))) return true

  val newPendingByPolicyAndSet = (newBypass["pending"] as? JsonArray).orEmpty()
    .mapNotNull { it as? JsonObject }
    .associateBy { ruleKey(it) }
  val oldPending = (oldBypass["pending"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
  for (rule in oldPending) {
    val key = ruleKey(rule)
    val newRulePending = newPendingByPolicyAndSet[key]
    // An old pending rule with no same-key rule in the new bypass passes only if all its sets are
    // still bypassed.
    if (newRulePending == null) {
      if (!newBypassSets.containsAll(rule.stringSet("sets"))) return true
      continue
    }
    // When a same-key rule exists, any target it has that the old rule lacked counts as a change.
    if (!ruleTargets(rule).containsAll(ruleTargets(newRulePending))) return true
  }
  return false
}

// Policy and sorted sets, separated by a NUL character
private fun ruleKey(rule: JsonObject): String = "${rule.string("policy")}\u0000${rule.stringSet("sets").sorted().joinToString(",")}"

/**
 * Each target gets a kind prefix, so the same string under geoip, cidrs and lists stays distinct.
 */
private fun ruleTargets(rule: JsonObject): Set<String> {
  val targets = mutableListOf<String>()
  val against = (rule["against"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
  for (item in against) {
    targets += item.stringSet("geoip").map { "geoip:$it" }
    targets += item.stringSet("cidrs").map { "cidr:$it" }
    targets += item.stringSet("lists").map { "list:$it" }
  }
  return targets.toSet()
}

private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

private fun JsonObject.boolean(name: String): Boolean = (this[name] as? JsonPrimitive)?.booleanOrNull == true

/**
 * Non-array fields give an empty set, and non-primitive items and JSON nulls are dropped.
 */
private fun JsonObject.stringSet(name: String): Set<String> = ((this[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()).toSet()

private fun requiredRanges(entry: JsonObject, rule: JsonObject): Set<String> {
  return entry.stringSet("needSets") + entry.stringSet("needCidrs") + rule.stringSet("fakeIpRanges")
}
