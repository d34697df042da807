/*
 * Sealed pairing outcomes; only Ready carries data, a nonce string, and exhaustive when
 * expressions must cover all five.
 */
package com.norletor.app.shared.router

sealed interface PairingState2 {
    data object PairingUnsupported : PairingState2
    data object PairingUnpaired : PairingState2
    data object PairingUnavailable : PairingState2
    data object PairingDisabled : PairingState2
    data class PairingReady(val nonce: String) : PairingState2
}
