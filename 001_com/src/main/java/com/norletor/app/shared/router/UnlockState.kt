/*
 * Sealed set of unlock outcomes; exhaustive when expressions must handle every case, and the data
 * classes compare equal only when their carried values match.
 */
package com.norletor.app.shared.router

sealed interface UnlockState {
    data object Disabled : UnlockState

    data object Unpaired : UnlockState

    data object Unavailable : UnlockState

    data object Expired : UnlockState

    data class WrongCode(val remaining: Int) : UnlockState

    /** Locked out; retry after the given number of seconds. */
    data class Locked(val retryAfterSeconds: Int) : UnlockState

    data class Ok(val sealed: String) : UnlockState
}
