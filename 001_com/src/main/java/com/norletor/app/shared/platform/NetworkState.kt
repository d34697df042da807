package com.norletor.app.shared.platform

/**
 * What the current network snapshot resolved to: the live wifi SSID, no wifi, or which of the
 * states the caller must handle before the SSID can be read. Modelled as a sealed type so that the
 * wording of each non-SSID case is the caller's decision.
 */
sealed interface NetworkState {
    /** Connected to wifi with a readable SSID. */
    data class Connected(val ssid: String) : NetworkState

    /** Connected to wifi, but the SSID is hidden. */
    data object Hidden : NetworkState

    /** No wifi connection. */
    data object None : NetworkState

    /** The SSID can't be read because location is turned off. */
    data object LocationOff : NetworkState

    /** The SSID can't be read because the location permission has not been granted. */
    data object NeedPermission : NetworkState
}
