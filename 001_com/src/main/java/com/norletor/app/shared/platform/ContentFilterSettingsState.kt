/*
 * Holds a serializable snapshot of content filter settings, including certificate and trust flags,
 * status strings, rule sets, hostnames, error text and counters, with every field defaulted so an
 * empty state needs no arguments.
 */
package com.norletor.app.shared.platform

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills missing keys from these values.
 */
@Serializable
data class ContentFilterSettingsState(
    val requested: Boolean = false,
    val hasCA: Boolean = false,
    val trusted: Boolean = false,
    val trust: String = "notInstalled",
    val pendingConsent: Boolean = false,
    val status: String = "off",
    val ruleCount: Int = 0,
    val hostnames: List<String> = emptyList(),
    val sets: List<ContentFilterSettingsSet> = emptyList(),
    val fingerprint: String = "",
    val diagnostics: String = "",
    val error: String = "",
    val runtimeError: String = "",
    val intercepted: Long = 0,
    val ruleHits: Long = 0,
    val scriptErrors: Long = 0,
    val scriptTimeouts: Long = 0
)
