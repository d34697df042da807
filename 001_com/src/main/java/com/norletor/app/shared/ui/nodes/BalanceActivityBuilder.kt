/*
 * Works out, for each load-balance group tag, which member node is in use. Connection chains name
 * the group and its member, and live connections outrank recent ones. Groups without live traffic
 * take the most active member from the test results instead. Groups with no evidence are left out
 * of the returned map.
 */
package com.norletor.app.shared.ui.nodes

import com.norletor.app.shared.kernel.KernelConnection
import com.norletor.app.shared.kernel.KernelProxy
import com.norletor.app.shared.model.ClientBundle

// ── Balance activity ────────────────────────────────────────────────────────

fun buildBalanceActivities(
    bundle: ClientBundle,
    testResults: Map<String, KernelProxy>,
    liveConnections: List<KernelConnection>,
    recentConnections: List<KernelConnection>,
): Map<String, BalanceActivity> {
    val balances = bundle.groups().filter { it.type == "loadbalance" }

    // Member resolution: keep only members that exist as outbounds.
    val members = balances.associate { balance ->
        balance.tag to balance.members.toSet()
    }
    val realMembers = members.values.flatten()
        .filter { bundle.outbound(it) != null }
        .toSet()

    // Two passes so any live occurrence outranks any recent one; within a
    // pass the latest-started connection per group wins.
    val activity = mutableMapOf<String, BalanceActivity>()
    val since = mutableMapOf<String, Long>()
    val seen = mutableMapOf<String, MutableSet<String>>()

    fun fill(connections: List<KernelConnection>, recent: Boolean) {
        for (connection in connections) {
            for (tag in connection.chains) {
                val groupMembers = members[tag] ?: continue
                if (recent && tag in seen) continue
                // The first chain entry that is both in this group and a real outbound is taken as
                // the group's member for this connection.
                val node = connection.chains.firstOrNull { it in groupMembers && it in realMembers } ?: continue
                if (!recent) {
                    // This is recorded before the start-time check, so an older live connection
                    // still adds its node to the set.
                    seen.getOrPut(tag) { mutableSetOf() } += node
                }
                // Equal start times do not skip, so the later connection in the list wins a tie.
                if (tag in activity && connection.startedAtMillis < (since[tag] ?: 0L)) {
                    continue
                }
                activity[tag] = BalanceActivity(node, setOf(node), recent)
                since[tag] = connection.startedAtMillis
            }
        }
    }
    fill(liveConnections, recent = false)
    fill(recentConnections, recent = true)

    // Groups with live connections list every member seen in them.
    for ((tag, nodes) in seen) {
        // getValue cannot fail here: a tag enters seen in the same step that first sets its
        // activity.
        activity[tag] = activity.getValue(tag).copy(nodes = nodes)
    }
    // Groups without live connections fall back to the active members
    // reported for them, ranked by active count.
    for ((tag, groupMembers) in members) {
        val current = activity[tag]
        // Test results override recent-only activity but never live activity.
        if (current != null && !current.recent) continue
        val proxy = testResults[tag] ?: continue
        // For example, A with 3 active, B with 5 and C with 0 gives node B and nodes {B, A}.
        val scored = proxy.loadBalance
            .filter { it.active > 0 && it.name in groupMembers && it.name in realMembers }
            .sortedByDescending { it.active }
        if (scored.isEmpty()) continue
        activity[tag] = BalanceActivity(
            node = scored.first().name,
            nodes = scored.map { it.name }.toSet(),
            recent = false,
        )
    }
    return activity
}
