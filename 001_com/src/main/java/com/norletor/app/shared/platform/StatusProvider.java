/*
 * isActive reports a state synchronously; fetchStatus suspends and completes with a status string,
 * with force passed through as given.
 */
package com.norletor.app.shared.platform;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StatusProvider {
    boolean isActive();

    @Nullable
    Object fetchStatus(boolean force, @NotNull Continuation<? super String> $completion);
}
