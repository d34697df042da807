/*
 * Flattens routing rule JSON into (type, value) pairs and supplies an ordering for rule keys.
 * compareKeys ranks characters through sortKey and uses case only to break ties.
 */
package com.norletor.app.shared.store

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Matching is by prefix, so "domain_suffix" gives "domain" and "ip_cidr" gives "ip".
 */
fun classifyRule(rule: String): String = when {
  rule.startsWith("domain") -> "domain"
  rule.startsWith("ip") -> "ip"
  else -> "other"
}

fun parseRules(json: String): List<Pair<String, String>> {
  // If the root is not an object or has no "rules" array, the result is an empty list.
  val rules = (Json.parseToJsonElement(json) as? JsonObject)?.get("rules") as? JsonArray ?: return emptyList()
  val result = mutableListOf<Pair<String, String>>()
  for (rule in rules) {
    val obj = rule as? JsonObject ?: continue
    // Every field adds pairs, e.g. {"domain":["a","b"]} gives (domain,a) and (domain,b). Values
    // that are not strings are skipped.
    for ((type, value) in obj) {
      when (value) {
        is JsonArray -> value.forEach { rv ->
          if (rv is JsonPrimitive && rv.isString) result += type to rv.content
        }
        is JsonPrimitive -> if (value.isString) result += type to value.content
        else -> Unit
      }
    }
  }
  return result
}

// Orders whitespace first, then listed punctuation, other symbols, digits and letters (case-insensitive)
private fun sortKey(char: Char): Int = when {
  char.isWhitespace() -> char.code
  char.isDigit() -> 0x20000 + char.code
  char.isLetter() -> 0x30000 + char.lowercaseChar().code
  else -> {
    val specialIndex = "_-,;:!?.'\"()[]{}@*/\\&#%`^+<=>|~$".indexOf(char)
    // Listed punctuation ranks by its position, so '_' gets 0x100 and '-' gets 0x101. Unlisted
    // symbols follow all of them, ordered by code.
    if (specialIndex >= 0) 0x100 + specialIndex else 0x10000 + char.code
  }
}

fun compareKeys(a: String, b: String): Int {
  val len = minOf(a.length, b.length)
  for (index in 0 until len) {
    val aKey = sortKey(a[index])
    val bKey = sortKey(b[index])
    if (aKey != bKey) return aKey.compareTo(bKey)
  }
  // When one string is a prefix of the other, the shorter one comes first.
  if (a.length != b.length) return a.length.compareTo(b.length)
  // This is reached only for strings that are equal ignoring case. At the first differing
  // character the lowercase one wins, so "a" sorts before "A".
  for (index in 0 until len) {
    if (a[index] != b[index]) return if (a[index].isLowerCase()) -1 else 1
  }
  return 0
}
