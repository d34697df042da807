/*
 * The result of an update check: a release was found, the check failed, it was rate limited, or
 * the app is up to date.
 */
package com.norletor.app.shared.update

sealed interface UpdateState {
    data class Available(val release: AppRelease) : UpdateState
    data object Failed : UpdateState
    data object RateLimited : UpdateState
    data object UpToDate : UpdateState
}
