/*
 * Defines the contract for driving a tunnel. getState exposes a StateFlow of snapshots to observe,
 * start takes a config string and stop ends the tunnel, and getLastError may be null.
 */
package com.norletor.app.shared.tunnel

import kotlinx.coroutines.flow.StateFlow

// Platform-agnostic interface for the management of a VPN tunnel connection.
interface TunnelController {

    val state: StateFlow<TunnelSnapshot>

    // Returns the current tunnel snapshot synchronously (from the backing StateFlow)
    // Reads the StateFlow's current value and returns it immediately, so the continuation
    // is never used and the call never suspends.
    suspend fun fetchState(): TunnelSnapshot = state.value

    fun start(config: String)

    fun stop()

    val lastError: String?
}
