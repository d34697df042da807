/*
 * Serializable rule-set entry with a required tag and optional kind and sha256 strings.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable data class RegionRuleSet(val tag: String, val kind: String = "", val sha256: String = "")
