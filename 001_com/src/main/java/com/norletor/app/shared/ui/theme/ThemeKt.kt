/*
 * Defines the app's light and dark colour palettes and installs one of them for a Compose subtree.
 * WfTheme turns a ThemeMode into a dark flag through isDarkTheme, picks DarkColors or LightColors,
 * and provides that palette through LocalWfColors before composing content inside
 * PlatformClickEffects. Both palettes are built once from RGB hex values passed through
 * opaqueColor, plus a few shared base colours and StatusColors values. Components read the active
 * palette from LocalWfColors, which falls back to LightColors when no WfTheme is above them.
 */
package com.norletor.app.shared.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.norletor.app.shared.ui.components.PlatformClickEffects

// Shared base colours; declared before the palettes that read them.
private val navyLight = opaqueColor(0x192846)
/**
 * Only sidebarFg = gold in DarkColors reads this value; the gold = arguments in both palettes name
 * the WfColors parameter and take StatusColors.colorHigh instead.
 */
private val gold = opaqueColor(0x9A9FA8)
private val paperCream = opaqueColor(0xFAF5E4)
/**
 * Both palettes use this for sidebarAccent, so the sidebar accent colour does not change with the
 * theme.
 */
private val brassFill = StatusColors.colorHigh
private val deepNavy = opaqueColor(0x303B55)
/**
 * Holds the same RGB as deepNavy, so in the dark palette sidebarBorder and sidebarHoverBg look
 * identical.
 */
private val deepNavyAlt = opaqueColor(0x303B55)
private val blueSteel = opaqueColor(0x4A5D80)
private val paleSteel = opaqueColor(0xBDCADD)
private val slateNavy = opaqueColor(0x243247)

/**
 * ORs in a full alpha byte, so 0x192846 becomes 0xFF192846; any alpha already in the top byte is
 * forced to 0xFF, which is why translucent tokens call copy(alpha = ...) afterwards.
 */
private fun opaqueColor(argb: Long): Color = Color(0xFF000000L or argb)

/**
 * Public entry to the same conversion for code outside this file, so callers also always get a
 * fully opaque colour.
 */
fun argbColor(argb: Long): Color = opaqueColor(argb)

/**
 * Composable because the System branch calls isSystemInDarkTheme; Light and Dark return fixed
 * answers without consulting it.
 */
@Composable
fun isDarkTheme(themeMode: ThemeMode): Boolean = when (themeMode) {
    ThemeMode.System -> isSystemInDarkTheme()
    ThemeMode.Light -> false
    ThemeMode.Dark -> true
}

@Composable
fun WfTheme(themeMode: ThemeMode = ThemeMode.System, content: @Composable () -> Unit) {
    val colors = if (isDarkTheme(themeMode)) DarkColors else LightColors
    // LocalWfColors is a static composition local, so switching palettes recomposes the whole
    // content subtree rather than only the readers; PlatformClickEffects sits inside the provider
    // and so also sees the chosen palette.
    CompositionLocalProvider(LocalWfColors provides colors) {
        PlatformClickEffects(content)
    }
}

/** Light theme colours. */
private val LightColors = WfColors(
    ink = opaqueColor(0x16140F),
    ink2 = opaqueColor(0x332F28),
    ink3 = opaqueColor(0x6B655A),
    navy = slateNavy,
    navy2 = opaqueColor(0x33547A),
    navySoft = paleSteel,
    navyFill = paleSteel,
    gold = StatusColors.colorHigh,
    gold2 = StatusColors.colorHigh,
    goldSoft = StatusColors.colorHigh.copy(alpha = 0.18f),
    goldFill = StatusColors.colorHigh,
    fabGold = StatusColors.colorHigh,
    onGold = opaqueColor(0x1F3A5F),
    onAccent = slateNavy,
    paper = opaqueColor(0xEAECEF),
    paper1 = opaqueColor(0xEBEDF1),
    paper2 = opaqueColor(0xEBEDF1),
    paper3 = opaqueColor(0xE5E7EB),
    white = opaqueColor(0xFFFFFF),
    line = opaqueColor(0xC2C8D1),
    danger = opaqueColor(0x8A2A2A),
    dangerSoft = opaqueColor(0xF3E0D4),
    dangerFill = opaqueColor(0x8A2A2A),
    success = StatusColors.colorLow,
    successSoft = StatusColors.colorLow.copy(alpha = 0.18f),
    successFill = StatusColors.colorLow,
    authBg = opaqueColor(0x1C2844),
    segTrack = opaqueColor(0x16140F).copy(alpha = 0.08f),
    segTrackBorder = opaqueColor(0x16140F).copy(alpha = 0.12f),
    iconRing = Color.Transparent,
    divider = opaqueColor(0x16140F).copy(alpha = 0.12f),
    fieldWell = opaqueColor(0xFFFFFF),
    sidebarBg = paleSteel,
    sidebarFg = slateNavy.copy(alpha = 0.80f),
    sidebarFgStrong = slateNavy,
    sidebarAccent = brassFill,
    sidebarBorder = slateNavy.copy(alpha = 0.12f),
    sidebarHoverBg = opaqueColor(0xEBEDF1),
    selectedPill = paleSteel,
    onSelectedPill = slateNavy,
    dark = false,
    obNeutral = slateNavy,
    switchOff = opaqueColor(0x787880).copy(alpha = 0.43f),
)

/** Dark theme colours. */
private val DarkColors = WfColors(
    ink = opaqueColor(0xE5E7EB),
    ink2 = opaqueColor(0xCBD5E1),
    ink3 = opaqueColor(0x94A3B8),
    navy = opaqueColor(0x7DA0D0),
    navy2 = opaqueColor(0x5A7EAF),
    navySoft = opaqueColor(0x21314A),
    navyFill = opaqueColor(0x27466B),
    gold = StatusColors.colorHigh,
    gold2 = StatusColors.colorHigh,
    goldSoft = StatusColors.colorHigh.copy(alpha = 0.22f),
    goldFill = StatusColors.colorHigh,
    fabGold = StatusColors.colorHigh,
    onGold = opaqueColor(0xF3F4F6),
    onAccent = opaqueColor(0xF3F4F6),
    paper = opaqueColor(0x1E293B),
    paper1 = opaqueColor(0x131C2E),
    paper2 = opaqueColor(0x0F172A),
    paper3 = opaqueColor(0x0A1020),
    white = opaqueColor(0x334155),
    line = opaqueColor(0x475569),
    danger = opaqueColor(0xD96A6A),
    dangerSoft = opaqueColor(0x3E1F1F),
    dangerFill = opaqueColor(0x8A2A2A),
    success = StatusColors.colorLow,
    successSoft = StatusColors.colorLow.copy(alpha = 0.22f),
    successFill = StatusColors.colorLow,
    authBg = opaqueColor(0x1E293B),
    segTrack = opaqueColor(0x000000).copy(alpha = 0.30f),
    segTrackBorder = opaqueColor(0xFFFFFF).copy(alpha = 0.22f),
    iconRing = opaqueColor(0xFFFFFF).copy(alpha = 0.22f),
    divider = opaqueColor(0xFFFFFF).copy(alpha = 0.16f),
    fieldWell = opaqueColor(0x000000).copy(alpha = 0.35f),
    sidebarBg = navyLight,
    sidebarFg = gold,
    sidebarFgStrong = paperCream,
    sidebarAccent = brassFill,
    sidebarBorder = deepNavy,
    sidebarHoverBg = deepNavyAlt,
    selectedPill = blueSteel,
    onSelectedPill = paperCream,
    dark = true,
    obNeutral = opaqueColor(0xE5E7EB),
    switchOff = opaqueColor(0x787880).copy(alpha = 0.36f),
)

/**
 * Default for any composable that reads colours outside WfTheme, which then always gets the light
 * palette whatever the ThemeMode.
 */
val LocalWfColors = staticCompositionLocalOf { LightColors }
