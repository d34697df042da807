/*
 * Closed set of pairing outcomes; only Ok carries a response body.
 */
package com.norletor.app.shared.router

sealed interface PairingState {
    data object Unpaired : PairingState
    data object Unavailable : PairingState
    data object Disabled : PairingState
    data class Ok(val body: String) : PairingState
}
