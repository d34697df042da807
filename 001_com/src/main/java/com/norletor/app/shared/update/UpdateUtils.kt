/*
 * Checks SHA-256 hex strings, pulls dotted version numbers out of per-platform installer file
 * names, and compares such versions numerically. The hash and file-name helpers return null on any
 * mismatch.
 */
package com.norletor.app.shared.update

// Shared SHA-256 pattern used to validate hashes (ASCII hex only)
private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")

/**
 * Normalize a sha256 hex string: trim, ensure it matches exactly 64 hex chars (ASCII),
 * and return lowercased value, or null if invalid/missing.
 */
fun normalizeSha256(s: String?): String? {
    val trimmed = s?.trim() ?: return null
    // The pattern is anchored at both ends, so surrounding whitespace would fail without the trim,
    // and 63 or 65 hex characters give null.
    if (!trimmed.matches(SHA256_PATTERN)) return null
    return trimmed.lowercase()
}

// Platform-specific asset name patterns. Each pattern captures a version group.
private const val ANDROID_ASSET_PATTERN = "^open-box-android-(\\d+(?:\\.\\d+)*)\\.apk$"
private const val WINDOWS_ASSET_PATTERN = "^open-box-windows-(\\d+(?:\\.\\d+)*)-x64-setup\\.exe$"
private const val MACOS_ASSET_PATTERN = "^open-box-macos-(\\d+(?:\\.\\d+)*)-arm64\\.dmg$"
private const val LINUX_ASSET_PATTERN = "^open-box-desktop-linux-(\\d+(?:\\.\\d+)*)-amd64\\.deb$"

fun parseVersionFromAsset(platform: String, assetName: String): String? {
    val pattern = when (platform) {
        "android" -> ANDROID_ASSET_PATTERN
        "windows" -> WINDOWS_ASSET_PATTERN
        "macos" -> MACOS_ASSET_PATTERN
        "linux" -> LINUX_ASSET_PATTERN
        else -> return null
    }
    // Group 1 is the dotted number, so "open-box-android-1.2.3.apk" yields "1.2.3". An unknown
    // platform or a name that does not match gives null.
    return Regex(pattern).find(assetName)?.groupValues?.get(1)
}

/**
 * Compare two semver-like version strings numerically.
 * Returns true if candidate > other.
 * Non-numeric segments are treated as 0, allowing tolerant comparison of versions like "2.0".
 */
fun isNewerVersion(candidate: String, other: String): Boolean {
    val a = candidate.split('.').map { it.toIntOrNull() ?: 0 }
    val b = other.split('.').map { it.toIntOrNull() ?: 0 }
    // The shorter list is padded with zeros, so "1.2" against "1.2.0" is equal and returns false,
    // while "1.10" beats "1.9" because 10 > 9.
    val len = maxOf(a.size, b.size)
    for (i in 0 until len) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return false
}
