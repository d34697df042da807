/*
 * Navigation entries, each pairing a dotted label string with a drawable icon resource; entries
 * and ordinal follow declaration order.
 */
package com.norletor.app.shared.ui.components

import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.info
import com.norletor.app.shared.resources.nav_connections
import com.norletor.app.shared.resources.nav_home
import com.norletor.app.shared.resources.nav_policy
import org.jetbrains.compose.resources.DrawableResource

enum class NavItem(val label: String, val icon: DrawableResource) {
    Home("nav.home", Res.drawable.nav_connections),
    Nodes("nav.nodes", Res.drawable.nav_home),
    Conn("nav.conn", Res.drawable.info),
    Settings("nav.settings", Res.drawable.nav_policy),
}
