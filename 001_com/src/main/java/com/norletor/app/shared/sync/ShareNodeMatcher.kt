/*
 * Links share nodes to router node metadata and flags nodes whose gen has not been verified
 * against the router's g. hasUnverifiedNode calls findMatchingMeta for each node.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.RouterNodeMeta
import com.norletor.app.shared.model.RouterRegions
import com.norletor.app.shared.model.ShareNode

/**
 * Find the RouterNodeMeta on the router for the given share node.
 * Matches by id when the node has a sid, otherwise by name against the node's tag.
 */
fun findMatchingMeta(node: ShareNode, regions: RouterRegions): RouterNodeMeta? =
    regions.nodes.firstOrNull {
        // Only the first match counts, so with an empty sid, duplicate names resolve to the
        // earliest entry.
        if (node.sid.isNotEmpty()) it.id == node.sid else it.name == node.tag
    }

/**
 * Return true if some node in the list has a matching meta with a non-empty g
 * whose value the node's gen has not been verified against.
 */
fun hasUnverifiedNode(nodes: List<ShareNode>, regions: RouterRegions): Boolean =
    nodes.any { node ->
        val meta = findMatchingMeta(node, regions)
        // A node with no meta or an empty g never counts. A verified gen "a" against g "b" still
        // counts.
        meta != null && meta.g.isNotEmpty() && (!node.genVerified || node.gen != meta.g)
    }
