/*
 * A disposal callback for a Compose disposable effect that compares the stored app selection with
 * the captured one.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import com.norletor.app.shared.sync.ConfigImporter

// When the screen is left, refreshes only if the stored selection differs from the
// on-screen one. Compared as sets, so a change of order alone doesn't count.
internal class SelectionSyncEffect(private val sync: ConfigImporter, private val selected: Set<String>) :
  DisposableEffectResult {
  override fun dispose() {
    // Duplicates in the stored list collapse in toSet, so they never trigger a refresh on their
    // own.
    if (sync.store.state.value.selectedApps.toSet() != selected)
      sync.refreshTunnelState()
  }
}
