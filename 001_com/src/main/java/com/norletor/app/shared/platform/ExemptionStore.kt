/*
 * Declares query, set and reset operations for per-type exemption flags; only AlwaysOn has
 * defaultEnabled true.
 */
package com.norletor.app.shared.platform

interface ExemptionStore {
  enum class ExemptionType(val defaultEnabled: Boolean = false) {
    Notifications(),
    Battery(),
    AlwaysOn(true),
  }

  fun isExempt(type: ExemptionType): Boolean

  fun isEnabled(type: ExemptionType): Boolean

  fun setEnabled(type: ExemptionType, enabled: Boolean)

  fun reset(type: ExemptionType)
}
