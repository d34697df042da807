/*
 * Turns each Unit signal sent on a channel into one call of the callback, in order, until the
 * channel closes or the coroutine is cancelled.
 */
package com.norletor.app.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * A coroutine wrapper that consumes signals from a [Unit] channel.
 * Each received element triggers the [onReceive] callback.
 *
 * @property channel channel to consume from
 * @property onReceive callback invoked for each received element
 */
class UnitChannelConsumer(
    private val channel: Channel<Unit>,
    private val onReceive: () -> Unit,
) {
    /**
     * Consumes signals from the channel until it is closed or cancelled.
     *
     * @param scope coroutine scope
     */
    internal suspend operator fun invoke(scope: CoroutineScope) {
        // Elements carry no data, so each send causes exactly one callback.
        for (u in channel) {
            onReceive()
        }
    }
}
