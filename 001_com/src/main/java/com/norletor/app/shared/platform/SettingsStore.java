/*
 * Key-based settings access: getSetting reads synchronously and may return null, while setSetting
 * and loadFilterSettings suspend, completing with a success flag and a ContentFilterSettingsState.
 * Defaults.settings lets callers leave out the query and format.
 */
package com.norletor.app.shared.platform;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SettingsStore {
    @Nullable
    String getSetting(@NotNull String key);

    @Nullable
    Object setSetting(@NotNull String key, @NotNull String value, @NotNull String format, @NotNull Continuation<? super Boolean> $completion);

    @Nullable
    Object loadFilterSettings(@NotNull String key, @NotNull String query, @NotNull String format, @NotNull Continuation<? super ContentFilterSettingsState> $completion);

    public static final class Defaults {
        // Fills in the default query and format before delegating to loadFilterSettings.
        public static Object settings(SettingsStore store, String key, String query, String format, Continuation continuation, int defaultsMask, Object marker) {
            // A non-null marker signals a super call with default arguments, which this path
            // rejects by throwing.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: settings");
            } else {
                // Bit 2 marks query as omitted and bit 4 marks format; mask 6 sends query "status"
                // and an empty format, while mask 2 keeps the caller's format.
                if ((defaultsMask & 2) != 0) {
                    query = "status";
                }

                if ((defaultsMask & 4) != 0) {
                    format = "";
                }

                return store.loadFilterSettings(key, query, format, continuation);
            }
        }
    }
}
