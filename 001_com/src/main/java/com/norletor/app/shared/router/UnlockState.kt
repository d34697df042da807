/*
 * Sealed set of unlock outcomes; exhaustive when expressions must handle every case, and the data
 * classes compare equal only when their carried values match.
 */
package com.norletor.app.shared.router

sealed interface UnlockState {
    data object UnlockDisabled : UnlockState

    data object UnlockUnpaired : UnlockState

    data object UnlockUnavailable : UnlockState

    data object UnlockExpired : UnlockState

    data class UnlockWrongCode(val remaining: Int) : UnlockState

    /** Locked out; retry after the given number of seconds. */
    data class UnlockLocked(val retryAfterSeconds: Int) : UnlockState

    data class UnlockOk(val sealed: String) : UnlockState
}
