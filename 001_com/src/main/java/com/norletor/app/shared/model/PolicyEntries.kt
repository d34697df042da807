/*
 * Serializable value holding a list of policy entries alongside counts, paging fields (offset,
 * limit, hasMore) and a list of missing names.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent fields and a no-argument instance is
 * empty with limit 100.
 */
@Serializable
data class PolicyEntries(
    val name: String = "",
    val fallback: Boolean = false,
    val counts: PolicyEntryCounts = PolicyEntryCounts(),
    val total: Int = 0,
    val matched: Int = 0,
    val offset: Int = 0,
    val limit: Int = 100,
    val hasMore: Boolean = false,
    val entries: List<PolicyEntry> = emptyList(),
    val missing: List<String> = emptyList(),
)
