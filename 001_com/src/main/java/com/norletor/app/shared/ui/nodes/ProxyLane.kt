/*
 * One lane of a failover or selector group as ProxyResolver.membersFor builds it: its id, name
 * and icon, the outbound or failover pool it refers to, its valid and rejected members, the member
 * now selected in it, and whether it is a dispatcher (a selector lane).
 */
package com.norletor.app.shared.ui.nodes

import com.norletor.app.shared.model.NodeIcon

data class ProxyLane(
    val id: String,
    val name: String,
    val icon: NodeIcon,
    val ref: String?,
    val failoverRef: String?,
    val members: List<String>,
    val rejected: List<String>,
    val selected: String?,
    val dispatcher: Boolean,
)
