/*
 * Maps each drawable to a DrawableResource, reached through extension functions on Res.Drawable.
 * Each public accessor returns a private property delegated to lazy, so its init_ function builds
 * the DrawableResource only on first access, and every later call gets that same instance. Each
 * init_ function gives an id of the form "drawable:<name>" and a single ResourceItem. That item
 * has an empty qualifier set, a path under
 * composeResources/com.norletor.app.shared.resources/drawable/, and -1 for both numeric arguments.
 * The file-wide opt-in covers the InternalResourceApi-marked declarations these init functions
 * use.
 */
@file:OptIn(InternalResourceApi::class)

package com.norletor.app.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The lazy delegate uses Kotlin's default synchronized mode, so when two threads make the first
 * call together, init_alertCircle still runs once and both get the same instance.
 */
public fun Res.Drawable.alert_circle(): DrawableResource = alertCircleLazy

/**
 * Kept private so the extension on Res.Drawable is the only way in. The initializer does not run
 * when the file loads, only on the first read.
 */
private val alertCircleLazy: DrawableResource by lazy { init_alertCircle() }

/**
 * Every accessor follows one naming rule: the snake_case name is the file name without its "ic_"
 * prefix, so arrow_left resolves to id "drawable:ic_arrow_left" and file ic_arrow_left.xml.
 */
public fun Res.Drawable.arrow_left(): DrawableResource = arrowLeftLazy

/**
 * Backing properties and init functions use the camelCase form of the same name. Adding an icon
 * needs an accessor, a property and an init function that agree, plus a file at the path the init
 * function names.
 */
private val arrowLeftLazy: DrawableResource by lazy { init_arrowLeft() }

public fun Res.Drawable.check(): DrawableResource = checkLazy

private val checkLazy: DrawableResource by lazy { init_check() }

public fun Res.Drawable.check_circle(): DrawableResource = checkCircleLazy

private val checkCircleLazy: DrawableResource by lazy { init_checkCircle() }

public fun Res.Drawable.chevron_down(): DrawableResource = chevronDownLazy

private val chevronDownLazy: DrawableResource by lazy { init_chevronDown() }

public fun Res.Drawable.chevron_right(): DrawableResource = chevronRightLazy

private val chevronRightLazy: DrawableResource by lazy { init_chevronRight() }

/**
 * The three circle_arrow accessors are separate resources, each with its own id and file;
 * circle_arrow_up, for example, maps to ic_circle_arrow_up.xml.
 */
public fun Res.Drawable.circle_arrow_down(): DrawableResource = circleArrowDownLazy

private val circleArrowDownLazy: DrawableResource by lazy { init_circleArrowDown() }

public fun Res.Drawable.circle_arrow_right(): DrawableResource = circleArrowRightLazy

private val circleArrowRightLazy: DrawableResource by lazy { init_circleArrowRight() }

public fun Res.Drawable.circle_arrow_up(): DrawableResource = circleArrowUpLazy

private val circleArrowUpLazy: DrawableResource by lazy { init_circleArrowUp() }

public fun Res.Drawable.info(): DrawableResource = infoLazy

private val infoLazy: DrawableResource by lazy { init_info() }

/**
 * The nav_ prefix stays part of the resource name, so nav_home maps to "drawable:ic_nav_home" and
 * ic_nav_home.xml.
 */
public fun Res.Drawable.nav_connections(): DrawableResource = navConnectionsLazy

private val navConnectionsLazy: DrawableResource by lazy { init_navConnections() }

public fun Res.Drawable.nav_home(): DrawableResource = navHomeLazy

private val navHomeLazy: DrawableResource by lazy { init_navHome() }

public fun Res.Drawable.nav_policy(): DrawableResource = navPolicyLazy

private val navPolicyLazy: DrawableResource by lazy { init_navPolicy() }

public fun Res.Drawable.nav_settings(): DrawableResource = navSettingsLazy

private val navSettingsLazy: DrawableResource by lazy { init_navSettings() }

public fun Res.Drawable.pause_circle(): DrawableResource = pauseCircleLazy

private val pauseCircleLazy: DrawableResource by lazy { init_pauseCircle() }

public fun Res.Drawable.plus(): DrawableResource = plusLazy

private val plusLazy: DrawableResource by lazy { init_plus() }

public fun Res.Drawable.power(): DrawableResource = powerLazy

private val powerLazy: DrawableResource by lazy { init_power() }

public fun Res.Drawable.refresh(): DrawableResource = refreshLazy

private val refreshLazy: DrawableResource by lazy { init_refresh() }

public fun Res.Drawable.search(): DrawableResource = searchLazy

private val searchLazy: DrawableResource by lazy { init_search() }

public fun Res.Drawable.sort_asc(): DrawableResource = sortAscLazy

private val sortAscLazy: DrawableResource by lazy { init_sortAsc() }

public fun Res.Drawable.sort_desc(): DrawableResource = sortDescLazy

private val sortDescLazy: DrawableResource by lazy { init_sortDesc() }

public fun Res.Drawable.trash(): DrawableResource = trashLazy

private val trashLazy: DrawableResource by lazy { init_trash() }

public fun Res.Drawable.wifi(): DrawableResource = wifiLazy

private val wifiLazy: DrawableResource by lazy { init_wifi() }

/**
 * x resolves through xLazy to "drawable:ic_x" and ic_x.xml under the same rule as the other icons.
 */
public fun Res.Drawable.x(): DrawableResource = xLazy

private val xLazy: DrawableResource by lazy { init_x() }

public fun Res.Drawable.zap(): DrawableResource = zapLazy

private val zapLazy: DrawableResource by lazy { init_zap() }

/**
 * Unlike the icons, openbox_mark has no "ic_" prefix in its id or file name, and it loads a PNG
 * rather than an XML file.
 */
public fun Res.Drawable.openbox_mark(): DrawableResource = openboxMarkLazy

private val openboxMarkLazy: DrawableResource by lazy { init_openboxMark() }

/**
 * The dark mark is a resource of its own, with its own id, and not a qualified item of
 * openbox_mark. Because its item carries no qualifiers, the caller decides which of the two is
 * shown.
 */
public fun Res.Drawable.openbox_mark_dark(): DrawableResource = openboxMarkDarkLazy

private val openboxMarkDarkLazy: DrawableResource by lazy { init_openboxMarkDark() }

/**
 * Each init function constructs a new DrawableResource on every call. Only the lazy property that
 * calls it keeps a single shared instance.
 */
private fun init_alertCircle(): DrawableResource =
    DrawableResource("drawable:ic_alert_circle", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_alert_circle.xml", -1, -1)))

private fun init_arrowLeft(): DrawableResource =
    DrawableResource("drawable:ic_arrow_left", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_arrow_left.xml", -1, -1)))

private fun init_check(): DrawableResource =
    DrawableResource("drawable:ic_check", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_check.xml", -1, -1)))

private fun init_checkCircle(): DrawableResource =
    DrawableResource("drawable:ic_check_circle", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_check_circle.xml", -1, -1)))

private fun init_chevronDown(): DrawableResource =
    DrawableResource("drawable:ic_chevron_down", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_chevron_down.xml", -1, -1)))

private fun init_chevronRight(): DrawableResource =
    DrawableResource("drawable:ic_chevron_right", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_chevron_right.xml", -1, -1)))

private fun init_circleArrowDown(): DrawableResource =
    DrawableResource("drawable:ic_circle_arrow_down", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_circle_arrow_down.xml", -1, -1)))

private fun init_circleArrowRight(): DrawableResource =
    DrawableResource("drawable:ic_circle_arrow_right", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_circle_arrow_right.xml", -1, -1)))

private fun init_circleArrowUp(): DrawableResource =
    DrawableResource("drawable:ic_circle_arrow_up", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_circle_arrow_up.xml", -1, -1)))

private fun init_info(): DrawableResource =
    DrawableResource("drawable:ic_info", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_info.xml", -1, -1)))

private fun init_navConnections(): DrawableResource =
    DrawableResource("drawable:ic_nav_connections", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_nav_connections.xml", -1, -1)))

private fun init_navHome(): DrawableResource =
    DrawableResource("drawable:ic_nav_home", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_nav_home.xml", -1, -1)))

private fun init_navPolicy(): DrawableResource =
    DrawableResource("drawable:ic_nav_policy", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_nav_policy.xml", -1, -1)))

private fun init_navSettings(): DrawableResource =
    DrawableResource("drawable:ic_nav_settings", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_nav_settings.xml", -1, -1)))

private fun init_pauseCircle(): DrawableResource =
    DrawableResource("drawable:ic_pause_circle", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_pause_circle.xml", -1, -1)))

private fun init_plus(): DrawableResource =
    DrawableResource("drawable:ic_plus", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_plus.xml", -1, -1)))

private fun init_power(): DrawableResource =
    DrawableResource("drawable:ic_power", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_power.xml", -1, -1)))

private fun init_refresh(): DrawableResource =
    DrawableResource("drawable:ic_refresh", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_refresh.xml", -1, -1)))

private fun init_search(): DrawableResource =
    DrawableResource("drawable:ic_search", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_search.xml", -1, -1)))

private fun init_sortAsc(): DrawableResource =
    DrawableResource("drawable:ic_sort_asc", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_sort_asc.xml", -1, -1)))

private fun init_sortDesc(): DrawableResource =
    DrawableResource("drawable:ic_sort_desc", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_sort_desc.xml", -1, -1)))

private fun init_trash(): DrawableResource =
    DrawableResource("drawable:ic_trash", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_trash.xml", -1, -1)))

private fun init_wifi(): DrawableResource =
    DrawableResource("drawable:ic_wifi", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_wifi.xml", -1, -1)))

private fun init_x(): DrawableResource =
    DrawableResource("drawable:ic_x", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_x.xml", -1, -1)))

private fun init_zap(): DrawableResource =
    DrawableResource("drawable:ic_zap", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/ic_zap.xml", -1, -1)))

/**
 * This path ends in .png, while the icon entries above point to .xml files.
 */
private fun init_openboxMark(): DrawableResource =
    DrawableResource("drawable:openbox_mark", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/openbox_mark.png", -1, -1)))

private fun init_openboxMarkDark(): DrawableResource =
    DrawableResource("drawable:openbox_mark_dark", setOf(ResourceItem(setOf(), "composeResources/com.norletor.app.shared.resources/drawable/openbox_mark_dark.png", -1, -1)))
