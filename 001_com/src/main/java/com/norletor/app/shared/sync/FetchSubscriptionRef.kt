/*
 * Exposes the top-level fetchSubscription under another name as a plain delegate. Every argument,
 * including a null timeout, is passed through unchanged.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.engine.FetchPlan
import com.norletor.app.shared.engine.FetchedResponse
import com.norletor.app.shared.engine.fetchSubscription

// Reference to the top-level fetchSubscription function.
private object FetchSubscriptionRef {
    suspend fun fetchSubscription2(
        url: String,
        userAgent: String,
        plan: FetchPlan,
        timeoutSeconds: Int?
    ): FetchedResponse = fetchSubscription(url, userAgent, plan, timeoutSeconds)
}
