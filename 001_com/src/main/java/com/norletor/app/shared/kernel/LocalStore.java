/*
 * Describes the kernel layer's suspending local-storage calls, in Continuation-passing form so
 * each returns its value or the suspension marker. The writes (upsertCount, removeEntry) report an
 * Integer or Boolean outcome. The reads return lists, maps or totals drawn from stored data, and
 * countByGroup returns counts keyed by string for a group and query.
 */
package com.norletor.app.shared.kernel;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LocalStore {
    @Nullable Object upsertCount(@NotNull String route, @NotNull String owner, int count, @NotNull String kind,
            @NotNull Continuation<? super Integer> $completion);

    @Nullable Object removeEntry(@NotNull String id, @NotNull String kind, @NotNull Continuation<? super Boolean> $completion);

    @Nullable Object containsKey(@NotNull String id, @NotNull Continuation<? super Boolean> $completion);

    @Nullable Object getTestSites(@NotNull Continuation<? super List<KernelConnection>> $completion);

    @Nullable Object getConfig(@NotNull Continuation<? super ConnectionTotals> $completion);

    @Nullable Object getAllValues(@NotNull Continuation<? super Map<String, String>> $completion);

    @Nullable Object getAllEntries(@NotNull Continuation<? super Map<String, KernelProxy>> $completion);

    @Nullable Object countByGroup(@NotNull String group, @NotNull String query, int duration, boolean fullMatch,
            @NotNull String kind, @NotNull Continuation<? super Map<String, Integer>> $completion);
}
