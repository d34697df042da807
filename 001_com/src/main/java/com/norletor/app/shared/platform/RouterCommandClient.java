/*
 * Suspending command to a router: sendCommand sends a command with one argument to the router
 * with the given id and completes when it is done.
 */
package com.norletor.app.shared.platform;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RouterCommandClient {
    @Nullable
    Object sendCommand(@NotNull String routerId, @NotNull String command, @NotNull String arg, @NotNull Continuation<? super Unit> $completion);
}
