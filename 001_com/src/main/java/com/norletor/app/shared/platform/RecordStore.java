/*
 * Suspending record storage by kind: saveRecord stores data with a keep count and a title and
 * completes with an integer, and countRecords completes with a count for a kind.
 */
package com.norletor.app.shared.platform;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RecordStore {
    @Nullable
    Object saveRecord(@NotNull String kind, @NotNull String data, int keep, @NotNull String title, @NotNull Continuation<? super Integer> $completion);

    @Nullable
    Object countRecords(@NotNull String kind, @NotNull Continuation<? super Integer> $completion);
}
