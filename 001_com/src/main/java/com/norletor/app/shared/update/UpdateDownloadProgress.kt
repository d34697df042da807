/*
 * A progress snapshot. Only percent is required; sourceLabel, speedBps and statusText are
 * optional.
 */
package com.norletor.app.shared.update

data class UpdateDownloadProgress(
    val percent: Int,
    val sourceLabel: String = "",
    @JvmField val speedBps: Long? = null,
    val statusText: String? = null,
)
