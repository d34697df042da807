/*
 * Declares the suspending network calls the failover layer makes, in Continuation-passing form:
 * each method takes a Continuation and returns either its result or the coroutine suspension
 * marker. Most replies come back as JsonObject, while notifyChange completes with Unit and
 * isAllowed with a Boolean. NetworkApiDefaults holds the static bridges behind default behaviour:
 * reset does nothing, and fetchResource fills in omitted arguments before it delegates.
 */
package com.norletor.app.shared.failover;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NetworkApi {
    @Nullable Object fetchStatus(@NotNull Continuation<? super JsonObject> $completion);

    @Nullable Object sendBatch(@NotNull JsonArray records, @NotNull Continuation<? super JsonObject> $completion);

    @Nullable Object submitRequest(@NotNull String app, @NotNull String type, long created, long expires, boolean test, long started,
            @NotNull String path, @NotNull String route, @NotNull Continuation<? super JsonObject> $completion);

    @Nullable Object notifyChange(@NotNull String kind, @NotNull String id, @NotNull Continuation<? super Unit> $completion);

    @Nullable Object isAllowed(@NotNull String app, @NotNull String limitApp, long window, int maxCount,
            @NotNull Continuation<? super Boolean> $completion);

    @Nullable Object fetchResource(@NotNull String resource, @NotNull String query, @NotNull String ifNoneMatch,
            @NotNull Continuation<? super JsonObject> $completion);

    void reset();

    final class NetworkApiDefaults {
        /**
         * Default body for reset, so an implementation that relies on it gets a no-op.
         */
        public static void reset(@NotNull NetworkApi networkApi) {
        }

        // Default-argument bridge: parameters flagged in the mask fall back to empty strings.
        public static Object fetchResource(NetworkApi networkApi, String resource, String query, String ifNoneMatch,
                Continuation completion, int mask, Object handler) {
            // A non-null handler signals a super call with default arguments, which this bridge
            // always refuses.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: proxy");
            }
            // Bit 2 marks query as omitted and bit 4 marks ifNoneMatch; resource has no default.
            // For example, mask 6 sends both as "", and mask 2 keeps the caller's ifNoneMatch.
            if ((mask & 2) != 0) {
                query = "";
            }
            if ((mask & 4) != 0) {
                ifNoneMatch = "";
            }
            return networkApi.fetchResource(resource, query, ifNoneMatch, completion);
        }
    }
}
