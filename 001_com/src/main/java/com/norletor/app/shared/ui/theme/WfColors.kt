package com.norletor.app.shared.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Colour tokens of the app theme, provided through [LocalWfColors].
 */
@Immutable
data class WfColors(
    // text
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    // navy scale
    val navy: Color,
    val navy2: Color,
    val navySoft: Color,
    val navyFill: Color,
    // gold scale
    val gold: Color,
    val gold2: Color,
    val goldSoft: Color,
    val goldFill: Color,
    val fabGold: Color,
    val onGold: Color,
    val onAccent: Color,
    // surfaces
    val paper: Color,
    val paper1: Color,
    val paper2: Color,
    val paper3: Color,
    val white: Color,
    val line: Color,
    // function colours
    val danger: Color,
    val dangerSoft: Color,
    val dangerFill: Color,
    val success: Color,
    val successSoft: Color,
    val successFill: Color,
    val authBg: Color,
    val segTrack: Color,
    val segTrackBorder: Color,
    val iconRing: Color,
    val divider: Color,
    val fieldWell: Color,
    // sidebar
    val sidebarBg: Color,
    val sidebarFg: Color,
    val sidebarFgStrong: Color,
    val sidebarAccent: Color,
    val sidebarBorder: Color,
    val sidebarHoverBg: Color,
    val selectedPill: Color,
    val onSelectedPill: Color,
    val dark: Boolean,
    val obNeutral: Color,
    val switchOff: Color,
) {
    // Role names the screens also use, each standing for one token above.
    val textPrimary: Color get() = ink
    val primaryText: Color get() = ink
    val textSecondary: Color get() = ink3
    val secondaryText: Color get() = ink3
    val textTertiary: Color get() = ink3
    val textMuted: Color get() = ink3
    val surface: Color get() = white
    val panel: Color get() = paper3
    val surfaceVariant: Color get() = paper3
    val outline: Color get() = line
    val primary: Color get() = navy
    val accent: Color get() = navy
    val inputBackground: Color get() = fieldWell
}
