/*
 * Pairs a download URL with its source label and mirror flag.
 */
package com.norletor.app.shared.update

data class DownloadCandidate(
    val url: String,
    val sourceLabel: String,
    val viaMirror: Boolean
)
