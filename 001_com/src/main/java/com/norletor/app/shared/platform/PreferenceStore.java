/*
 * Preference storage offering key listing and lookup, flag and blob writers, and a setter
 * replacing the key set; getValue may return null.
 */
package com.norletor.app.shared.platform;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PreferenceStore {
    @NotNull
    Set<String> getKeys();

    boolean containsKey(@NotNull String key);

    @Nullable
    String getValue(@NotNull String key);

    void putFlag(@NotNull String key, boolean value);

    void putBlob(@NotNull String key, @NotNull byte[] value);

    void setKeys(@NotNull Set<String> value);
}
