/*
 * Three levels whose ordinals rise from Normal to Error, so comparisons follow declaration order.
 */
package com.norletor.app.shared.ui.nodes

internal enum class Severity {
  Normal,
  Warn,
  Error,
}
