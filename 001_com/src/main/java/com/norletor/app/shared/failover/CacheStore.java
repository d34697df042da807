/*
 * Exposes a cache of JSON objects keyed by string, read and replaced as a whole map.
 */
package com.norletor.app.shared.failover;

import java.util.Map;

import kotlinx.serialization.json.JsonObject;

import org.jetbrains.annotations.NotNull;

public interface CacheStore {
    @NotNull
    Map<String, JsonObject> getEntries();

    void setEntries(@NotNull Map<String, JsonObject> map);
}
