/*
 * Packages everything a batch subscription test needs into a no-argument function object, so a
 * caller can hand it around as a plain () -> Unit callback.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.kernel.KernelProxy
import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Function reference that starts testing the given subscriptions.
 */
internal class TestSubscriptionsRef(
    private val subscriptions: List<ViewSubscription>,
    private val selectedNames: SnapshotStateList<String>,
    private val proxyState: ProxyResolver,
    private val status: TunnelStatus.Running,
    private val scope: CoroutineScope,
    private val bundle: ClientBundle,
    private val statusMap: SnapshotStateMap<String, KernelProxy>,
    private val semaphore: Semaphore,
) : () -> Unit {
    /**
     * Forwards every constructor value unchanged to subscribeViews, including the shared semaphore
     * and status map; they are passed as references, so the callee works on the same snapshot list
     * and map as the caller.
     */
    fun testSubscriptions() {
        subscribeViews(
            list = subscriptions,
            inFlight = selectedNames,
            proxyState = proxyState,
            status = status,
            scope = scope,
            bundle = bundle,
            cache = statusMap,
            semaphore = semaphore,
        )
    }

    /**
     * Calling the object is the same as calling testSubscriptions.
     */
    override fun invoke() {
        testSubscriptions()
    }
}
