/*
 * Serves paged, filtered and sorted views of a drilled policy's entries, with every query run
 * under one mutex so the three caches are only touched by one caller at a time. queryEntries first
 * gets a drill result from buildDrillResult, which loads each rule-set part through loadRulePairs
 * and its small cache of parsed rows. It then reuses or recomputes the filtered list, keyed by
 * that result plus tab, needle, sort and direction, and slices one page from it. A rebuilt drill
 * result always clears the filtered list.
 */
package com.norletor.app.shared.store

import com.norletor.app.shared.model.PolicyDrill
import com.norletor.app.shared.model.PolicyEntries
import com.norletor.app.shared.model.PolicyEntry
import com.norletor.app.shared.model.PolicyEntryCounts
import com.norletor.app.shared.platform.Translator
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resolves a drilled policy's entries, counts, tags and paged rows, with a
 * domain/ip split, substring filter and sort.
 */
class PolicyEntryStore(private val translator: Translator) {
  private val mutex = Mutex()
  /**
   * Insertion order doubles as recency: a hit is removed and reinserted, so the first key is
   * always the least recently used.
   */
  private val cache = LinkedHashMap<String, CachedLookup>()
  /**
   * Single-slot caches: only the most recent drill result and the most recent filtered list are
   * kept.
   */
  private var lastDrill: CachedPolicy? = null
  private var lastEntries: FilteredEntries? = null

  suspend fun queryEntries(drill: PolicyDrill, query: PolicyEntriesQuery, resolve: (String) -> String?): PolicyEntries = mutex.withLock {
    val offset = query.offset.coerceAtLeast(0)
    // A zero or negative limit means 100, and larger limits are capped, so 250 becomes 100.
    val limit = if (query.limit > 0) query.limit.coerceAtMost(100) else 100
    if (drill.fallback) {
      // Fallback drills return an empty page without resolving parts or touching any cache.
      return@withLock PolicyEntries(query.name, true, offset = offset, limit = limit)
    }
    val result = buildDrillResult(query.name, drill, resolve)
    // Unknown tabs fall back to "all" and unknown sorts to the empty string, which keeps assembly
    // order.
    val sub = query.tab.takeIf { it == "domain" || it == "ip" } ?: "all"
    val needle = query.q.trim().lowercase()
    val sort = query.sort.takeIf { it == "type" || it == "content" || it == "source" }.orEmpty()
    val desc = query.dir == "desc"
    val fk = listOf(result.key, sub, needle, sort, desc).joinToString("\u0000")
    val filtered = lastEntries?.takeIf { it.key == fk }?.entries ?: run {
      val list = filterAndSort(result.entries, sub, needle, sort, desc)
      lastEntries = FilteredEntries(fk, list)
      list
    }
    // Both ends are clamped, so an offset past the end gives an empty page; with 120 rows, offset
    // 100 and limit 100, rows 100 to 119 are returned and hasMore is false. toList copies the
    // slice out of the cached list.
    val page = filtered.subList(offset.coerceAtMost(filtered.size), (offset + limit).coerceAtMost(filtered.size)).toList()
    PolicyEntries(query.name, false, result.counts, result.entries.size, filtered.size, offset, limit, offset + limit < filtered.size, page, result.tags)
  }

  // Assembles a drill result in its natural order (custom segments then each
  // rule-set) and caches it. The key spans every rule-set part's resolved
  // value so a swapped value is a cache miss. Rule-sets without parts or whose
  // rules fail to load contribute their tag instead of entries.
  private suspend fun buildDrillResult(name: String, drill: PolicyDrill, resolve: (String) -> String?): CachedPolicy {
    // resolve runs for every part here and again while loading, so both calls must agree for the
    // key to describe what was loaded.
    val keyB = StringBuilder(name).append('\u0000').append(drill.hashCode())
    for (ruleset in drill.rulesets) {
      for (part in ruleset.parts) {
        keyB.append('\u0000').append(part).append('=').append(resolve(part))
      }
    }
    val key = keyB.toString()
    // A hit returns before lastEntries is cleared, so the filtered list survives.
    lastDrill?.takeIf { it.key == key }?.let { return it }
    val entries = ArrayList<PolicyEntry>()
    val tags = ArrayList<String>()
    for (segment in drill.custom) {
      entries.add(PolicyEntry(segment.type, classifyRule(segment.type), segment.content, "custom"))
    }
    for (ruleset in drill.rulesets) {
      if (ruleset.parts.isEmpty()) {
        tags.add(ruleset.tag)
        continue
      }
      val pairs = try {
        val loaded = ArrayList<Pair<String, String>>()
        for (part in ruleset.parts) {
          val tag = resolve(part)
          loaded.addAll(loadRulePairs(part, tag))
        }
        loaded
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A failure in any part drops the whole rule-set, including parts already loaded, and only
        // its tag is reported.
        null
      }
      if (pairs == null) {
        tags.add(ruleset.tag)
        continue
      }
      for ((type, content) in pairs) {
        entries.add(PolicyEntry(type, classifyRule(type), content, ruleset.source))
      }
    }
    var domainCount = 0
    var ipCount = 0
    for (entry in entries) {
      // Entries of any other family count only toward the total.
      if (entry.family == "domain") domainCount++
      else if (entry.family == "ip") ipCount++
    }
    val counts = PolicyEntryCounts(entries.size, domainCount, ipCount)
    return CachedPolicy(key, entries, tags, counts).also {
      lastDrill = it
      lastEntries = null
    }
  }

  private suspend fun loadRulePairs(src: String, tag: String?): List<Pair<String, String>> {
    // It is a hit only when the stored tag equals the newly resolved one, and two nulls count as
    // equal.
    cache[src]?.let { if (it.key == tag) {
      cache.remove(src)
      cache[src] = it
      return it.pairs
    } }
    val rows = translator.localize(src)!!
    val pairs = parseRules(rows)
    cache[src] = CachedLookup(tag, pairs)
    // When a ninth source is added, the oldest key is evicted.
    while (cache.size > CACHE_LIMIT) cache.remove(cache.keys.first())
    return pairs
  }

  // Filter then stable-sort, so entries with equal keys keep their prior
  // order. An empty sort string keeps the assembly order.
  private fun filterAndSort(src: List<PolicyEntry>, sub: String, needle: String, sort: String, desc: Boolean): List<PolicyEntry> {
    var out: List<PolicyEntry> = if (sub == "all") src else src.filter { it.family == sub }
    if (needle.isNotEmpty()) {
      out = out.filter {
        // type is matched without lowercasing, unlike content and source.
        it.content.lowercase().contains(needle) || it.source.lowercase().contains(needle) || it.type.contains(needle)
      }
    }
    return when (sort) {
      "" -> out
      else -> {
        val pick: (PolicyEntry) -> String = when (sort) {
          "type" -> { e -> e.type }
          "content" -> { e -> e.content }
          else -> { e -> e.source }
        }
        val cmp = Comparator<PolicyEntry> { x, y -> compareKeys(pick(x), pick(y)) }
        // The sort is stable in both directions, so equal keys keep their assembly order even when
        // descending.
        val sorted = if (desc) out.sortedWith(cmp.reversed()) else out.sortedWith(cmp)
        sorted
      }
    }
  }

  private class CachedLookup(val key: String?, val pairs: List<Pair<String, String>>)

  private class FilteredEntries(val key: String, val entries: List<PolicyEntry>)

  private class CachedPolicy(val key: String, val entries: List<PolicyEntry>, val tags: List<String>, val counts: PolicyEntryCounts)

  private companion object {
    const val CACHE_LIMIT = 8
  }
}
