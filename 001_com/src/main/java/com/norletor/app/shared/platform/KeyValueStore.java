/*
 * String-keyed storage holding text or raw bytes per key; both getters may return null, and remove
 * deletes a key.
 */
package com.norletor.app.shared.platform;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyValueStore {
    @Nullable
    String getString(@NotNull String key);

    void putString(@NotNull String key, @NotNull String value);

    void remove(@NotNull String key);

    @Nullable
    byte[] getBytes(@NotNull String key);

    void putBytes(@NotNull String key, @NotNull byte[] value);
}
