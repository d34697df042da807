/*
 * Holds an observable list of composable slots, so Compose readers of items recompose when entries
 * are added, removed or replaced.
 */
package com.norletor.app.shared.ui.components;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.internal.StabilityInferred;
import androidx.compose.runtime.snapshots.SnapshotStateList;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 1)
public final class StatusItemsState {
    /**
     * Starts empty, and the same instance lasts for the object's lifetime, so callers change it in
     * place.
     */
    @NotNull
    private final SnapshotStateList<ComposableSlot> items = SnapshotStateKt.mutableStateListOf();

    @NotNull
    public final SnapshotStateList<ComposableSlot> getItems() {
        return this.items;
    }
}
