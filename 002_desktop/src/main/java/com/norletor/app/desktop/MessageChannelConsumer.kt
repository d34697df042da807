/*
 * Relays text messages from a channel into the app's event stream. For each message it first fires
 * the callback, then the store turns the message into an event, which goes to the event sink, one
 * message at a time in arrival order.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * A coroutine wrapper that consumes messages from a channel.
 * When a message is received, it triggers the [onMessage] callback,
 * turns the message into an event via [appStore], and sends it to the event sink.
 *
 * @property channel channel to consume messages from
 * @property onMessage callback invoked when a message is received
 * @property appStore application store that creates events from messages
 */
class MessageChannelConsumer(
    private val channel: Channel<String>,
    private val onMessage: () -> Unit,
    private val appStore: ConfigImporter,
) {
    /**
     * Consumes messages from the channel until it is closed or cancelled.
     *
     * @param scope coroutine scope
     */
    internal suspend operator fun invoke(scope: CoroutineScope) {
        // The loop suspends while the channel is empty and ends once the channel is closed and
        // drained.
        for (message in channel) {
            onMessage()
            NoticeManager.show(appStore.importFromText(message))
        }
    }
}
