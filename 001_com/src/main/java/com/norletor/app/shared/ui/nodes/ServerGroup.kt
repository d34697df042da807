/*
 * Plain holder for a server group's display fields, member and tag lists, optional owner, and
 * enabled flag.
 */
package com.norletor.app.shared.ui.nodes

import com.norletor.app.shared.model.NodeIcon

class ServerGroup(
    val key: String,
    val title: String,
    val kind: NodeIcon,
    val subtitle: String?,
    val description: String?,
    val members: List<String>,
    val tags: List<String>,
    val owner: String?,
    val enabled: Boolean,
)
