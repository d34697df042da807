/*
 * Sealed pairing outcomes; only Ready carries data, a nonce string, and exhaustive when
 * expressions must cover all five.
 */
package com.norletor.app.shared.router

sealed interface PairingState2 {
    data object Unsupported : PairingState2
    data object Unpaired : PairingState2
    data object Unavailable : PairingState2
    data object Disabled : PairingState2
    data class Ready(val nonce: String) : PairingState2
}
