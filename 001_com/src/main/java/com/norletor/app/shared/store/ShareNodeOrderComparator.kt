/*
 * Sorts share nodes using two rank maps that are fixed when the comparator is built.
 */
package com.norletor.app.shared.store

import com.norletor.app.shared.model.ShareNode

/**
 * Orders share nodes by rank, looked up by sid when the node has one and by
 * tag otherwise; nodes without a rank sort last.
 */
class ShareNodeOrderComparator(
    bySid: Map<String, Int>,
    byTag: Map<String, Int>,
) : Comparator<ShareNode> {
    private val bySid = bySid
    private val byTag = byTag

    override fun compare(
        a: ShareNode,
        b: ShareNode,
    ): Int {
        // An empty sid switches to the tag lookup; a non-empty sid that bySid lacks gets no rank
        // and does not fall back to the tag.
        val rankA = if (a.sid.isNotEmpty()) bySid[a.sid] else byTag[a.tag]
        val rankB = if (b.sid.isNotEmpty()) bySid[b.sid] else byTag[b.tag]
        // Ranks 3 and null compare as 3 against MAX_VALUE, so the ranked node comes first; two
        // unranked nodes compare equal.
        return compareValues(rankA ?: Int.MAX_VALUE, rankB ?: Int.MAX_VALUE)
    }
}
