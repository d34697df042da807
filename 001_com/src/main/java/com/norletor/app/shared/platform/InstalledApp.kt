package com.norletor.app.shared.platform

/**
 * An app installed on the device. [packageName] identifies the app; [label] is the name shown to
 * the user.
 */
data class InstalledApp(
    val packageName: String,
    val label: String,
)
