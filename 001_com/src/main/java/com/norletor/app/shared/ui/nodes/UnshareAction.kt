/*
 * Wraps a node connection as a no-argument function: invoking it asks the importer to connect the
 * given node of the given profile, using the held coroutine scope.
 */
package com.norletor.app.shared.ui.nodes

import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.ShareNode
import com.norletor.app.shared.sync.ConfigImporter
import kotlinx.coroutines.CoroutineScope

public class UnshareAction(
    private val sync: ConfigImporter,
    private val profile: Profile,
    private val node: ShareNode,
    private val scope: CoroutineScope,
) : () -> Unit {
    public fun unshare() {
        sync.selectNode(profile, node, scope)
    }

    override fun invoke() {
        unshare()
    }
}
