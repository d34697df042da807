/*
 * Holds the downloaded file with its source label and mirror flag.
 */
package com.norletor.app.shared.update

import java.io.File

data class DownloadResult(
    val file: File,
    val sourceLabel: String,
    val viaMirror: Boolean
)
