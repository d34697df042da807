/*
 * Navigation entries, each pairing a dotted label string with a drawable icon resource; entries
 * and ordinal follow declaration order.
 */
package com.norletor.app.shared.ui.components

import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.nav_connections
import com.norletor.app.shared.resources.nav_home
import com.norletor.app.shared.resources.nav_policy
import com.norletor.app.shared.resources.nav_settings
import org.jetbrains.compose.resources.DrawableResource

enum class NavItem(val label: String, val icon: DrawableResource) {
    Home("nav.home", Res.Drawable.nav_home()),
    Nodes("nav.nodes", Res.Drawable.nav_policy()),
    Conn("nav.conn", Res.Drawable.nav_connections()),
    Settings("nav.settings", Res.Drawable.nav_settings()),
}
