/*
 * Suspending host lookup that completes with a string for the given host.
 */
package com.norletor.app.shared.platform;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DnsResolver {
    @Nullable
    Object resolve(@NotNull String host, @NotNull Continuation<? super String> $completion);
}
