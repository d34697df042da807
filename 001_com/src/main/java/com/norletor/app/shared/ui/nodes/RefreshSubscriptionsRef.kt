/*
 * Wraps a subscription refresh as a no-argument function object that, when invoked, hands its
 * stored scope, availability state, app model and host to launchSearch.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.MutableState
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.sync.ConfigImporter
import kotlinx.coroutines.CoroutineScope

/**
 * Function reference that refreshes the given subscriptions.
 */
internal class RefreshSubscriptionsRef(
    private val scope: CoroutineScope,
    private val availability: MutableState<LocalSubscriptionStore.Availability?>,
    private val appModel: ConfigImporter,
    private val host: String,
    private val subscriptions: List<ViewSubscription>,
) : () -> Unit {
    fun refreshSubscriptions() {
        // The app model is passed as the importer and the availability state as state;
        // both are the same objects given to the constructor.
        refreshViews(
            scope = scope,
            state = availability,
            importer = appModel,
            name = host,
            subscriptions = subscriptions,
        )
    }

    override fun invoke() {
        refreshSubscriptions()
    }
}
