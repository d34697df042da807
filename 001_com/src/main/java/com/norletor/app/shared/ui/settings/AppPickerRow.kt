/*
 * Builds one picker row for an installed app from the selected and excluded package sets, and
 * sends toggles straight back through the importer's selector setting.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.runtime.Composable
import com.norletor.app.shared.platform.ImageProvider
import com.norletor.app.shared.platform.InstalledApp
import com.norletor.app.shared.sync.ConfigImporter

private class AppPickerRow(private val selected: Set<String>,
private val app:InstalledApp,
private val excluded: Set<String>,
private val count: Int,
private val label: String,
private val imageProvider: ImageProvider,
private val sync: ConfigImporter) {

  @Composable
  fun renderRow() {
    // Exclusion wins: a package in both sets shows as excluded and gets no selector chip.
    val isSelected = selected.contains(app.packageName) && !excluded.contains(app.packageName)
    val isExcluded = excluded.contains(app.packageName)
    // Selectable is passed as count > 0, so a zero or negative count turns it off.
    showAppRow(
      app = app,
      selectable = count > 0,
      excluded = isExcluded,
      selectorChip = if (isSelected) label else null,
      imageProvider = imageProvider,
      onToggle = { on -> setSelected(sync, app, on) },
    )
  }

  /**
   * Forwards the toggle by package name only; this row's own sets are not changed here.
   */
  private fun setSelected(sync: ConfigImporter, app: InstalledApp, on: Boolean) {
    sync.setSelectorEnabled(app.packageName, on)
  }
}
