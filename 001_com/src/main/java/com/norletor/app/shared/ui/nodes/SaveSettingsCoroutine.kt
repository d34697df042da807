/*
 * A suspending callable that refreshes the subscription for the given URL, also passing the
 * previous URL, then shows the returned message as a notice.
 */
package com.norletor.app.shared.ui.nodes

import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import kotlinx.coroutines.CoroutineScope

private class SaveSettingsCoroutine(
  private val configImporter: ConfigImporter,
  private val url: String,
  private val prevSubUrl: String,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val msg = configImporter.refreshSubscription(url, prevSubUrl)
    NoticeManager.show(msg)
  }
}
