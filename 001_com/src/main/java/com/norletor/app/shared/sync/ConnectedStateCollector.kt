/*
 * Acts on each connection flag: true asks the owner to copy the kernel's group selections, and
 * false asks it to refresh everything.
 */
package com.norletor.app.shared.sync

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedStateCollector(
    private val owner: ConfigImporter,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            owner.applyFailoverGroups()
        } else {
            owner.refresh()
        }
    }
}
