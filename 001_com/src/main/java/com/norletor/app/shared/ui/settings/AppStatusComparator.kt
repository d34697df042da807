/*
 * Sorts installed apps into three ranks using the selected and excluded package sets; apps of
 * equal rank compare as equal.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.platform.InstalledApp

/** Orders rows by status: included → other → excluded */
private class AppStatusComparator(private val selected: Set<String>, private val excluded: Set<String>) :
  Comparator<InstalledApp> {
  override fun compare(first: InstalledApp, second: InstalledApp) =
    compareValues(rankOf(first), rankOf(second))

    private fun rankOf(app: InstalledApp): Int =
      when {
        // Selected is checked first, so a package in both sets ranks 0, not 2.
        app.packageName in selected -> 0
        app.packageName in excluded -> 2
        else -> 1
      }

}
