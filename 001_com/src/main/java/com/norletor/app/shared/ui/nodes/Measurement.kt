/*
 * Holds one named result: severity, optional detail and code, validity flag and score.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.ui.unit.Dp

internal class Measurement(
  val name: String,
  val severity: Severity,
  val detail: String?,
  val valid: Boolean,
  val code: Int?,
  val score: Dp,
)
