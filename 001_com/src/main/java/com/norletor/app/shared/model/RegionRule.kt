/*
 * Serializable region rule of type, value and action strings; sets is optional, empty when
 * omitted.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class RegionRule(val type: String, val value: String, val action: String, val sets: List<RegionRuleSet> = emptyList())
