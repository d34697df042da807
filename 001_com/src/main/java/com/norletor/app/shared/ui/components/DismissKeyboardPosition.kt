/*
 * Mutable holder for the dismiss area's last window position, updated after layout.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.ui.geometry.Offset

internal class DismissKeyboardPosition {
    var point: Offset = Offset.Zero
}
