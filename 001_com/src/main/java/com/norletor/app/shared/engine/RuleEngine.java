/*
 * Converts a JSON string into a result string, optionally with one extra string; as AutoCloseable
 * it should be closed after use.
 */
package com.norletor.app.shared.engine;

import org.jetbrains.annotations.NotNull;

public interface RuleEngine extends AutoCloseable {
    @NotNull
    String translate(@NotNull String json);

    @NotNull
    String translate(@NotNull String json, @NotNull String extra);
}
