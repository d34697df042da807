/*
 * Holds one release's version, notes, download and releases URLs, size and optional SHA-256.
 */
package com.norletor.app.shared.update

data class AppRelease(
    val version: String,
    val notes: String,
    val downloadUrl: String,
    @JvmField val size: Long,
    val releasesUrl: String,
    val sha256: String?
)
