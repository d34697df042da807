/*
 * Defines the contract for driving a tunnel. getState exposes a StateFlow of snapshots to observe,
 * start takes a config string and stop ends the tunnel, and getLastError may be null.
 */
package com.norletor.app.shared.tunnel;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Platform-agnostic interface for the management of a VPN tunnel connection.
public interface TunnelController {

    @NotNull
    StateFlow<TunnelSnapshot> getState();

    @Nullable
    Object fetchState(@NotNull Continuation<? super TunnelSnapshot> $completion);

    void start(@NotNull String config);

    void stop();

    @Nullable
    String getLastError();

    public static final class DefaultImpls {

        // Returns the current tunnel snapshot synchronously (from the backing StateFlow)
        @Nullable
        public static Object fetchState(@NotNull TunnelController this_, @NotNull Continuation<? super TunnelSnapshot> $completion) {
            // Reads the StateFlow's current value and returns it immediately, so the continuation
            // is never used and the call never suspends.
            return this_.getState().getValue();
        }

    }

}
