/*
 * Desktop concentricCornerRadius composable. It always returns null whatever base is, so callers
 * receive no radius.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** Null is the only result, so callers must supply their own Dp when they use it. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun concentricCornerRadius(base: Dp): Dp? = null
