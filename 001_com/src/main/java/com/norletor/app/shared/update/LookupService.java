/*
 * Suspending lookup that takes a request method and a URL and completes with an UpdateState.
 */
package com.norletor.app.shared.update;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LookupService {
    @Nullable
    Object query(@NotNull String method, @NotNull String url, @NotNull Continuation<? super UpdateState> $completion);
}
