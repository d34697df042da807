/*
 * Keeps router state in step with its stores and shared flows. launchShareSync runs under a lock,
 * walks share profiles and resolves each new node link's host to an IP, saving it through
 * setNodeSid. fetchBackground saves a category's background settings, then stores or removes its
 * image in the background store. Each image change increments countFlow so observers reload it.
 * The remaining getters return the injected objects.
 */
package com.norletor.app.shared.sync

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.engine.RoutingEngine
import com.norletor.app.shared.model.RouterBackground
import com.norletor.app.shared.model.ShareLinkParser
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.router.IpLookup
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.BackgroundStore
import com.norletor.app.shared.store.EncodedImageBytes
import com.norletor.app.shared.store.ImageFormat
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.Lazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ConfigImporter(
    private val platform: PlatformHost,
    private val store: AppDataStore,
    private val scope: CoroutineScope,
    private val engineLazy: Lazy<RoutingEngine>,
    private val cacheStore: LocalSubscriptionStore,
    private val router: RouteViewModel,
    private val statsStore: BackgroundStore,
    private val countFlow: MutableStateFlow<Int>,
    private val latencyMap: SnapshotStateMap<String, Int>,
    private val syncState: MutableStateFlow<SyncState>,
) {
    class Payload(
        val name: String,
        val data: ByteArray,
        val version: Int,
        val checksum: String,
    )

    class TunnelHolder(
        val tunnel: TunnelStatus,
    )

    private fun launchShareSync() {
        scope.launch {
            // Holding the lock means that two launched passes run one after the other instead of
            // interleaving over the same profiles.
            getMutex(this@ConfigImporter).withLock {
                val storeState = getSettingsStore().observeState().value
                // This builds profileId-to-link pairs only from share profiles that have no server
                // card, and only from nodes whose region is still empty.
                val newLinks =
                    storeState.profiles
                        .filter { it.kind == "share" && getSettingsStore().getServerCard(it, storeState) == null }
                        .flatMap { profile ->
                            profile.nodes
                                .filter { it.region.isEmpty() }
                                .map { profile.id to it.link }
                        }
                for ((profileId, link) in newLinks) {
                    // Once isTunnelStopped() reports true, the loop ends and the remaining pairs
                    // are left for a later pass.
                    if (isTunnelStopped()) break
                    // The key joins profile id and link, so the same link under profiles p1 and p2
                    // gives two keys, "p1|link" and "p2|link".
                    val key = "$profileId|$link"
                    // The key is added before parsing, so a pair whose parse or lookup fails below
                    // is still skipped by every later pass.
                    if (!getPendingProfileIds(this@ConfigImporter).add(key)) continue
                    // A link with no parsable host, or a host that resolves to no IP, is skipped
                    // without any record.
                    val host = ShareLinkParser.parseServerUri(link)?.host ?: continue
                    val ip = IpLookup.resolveHostIp(host) ?: continue
                    getSettingsStore().setNodeSid(profileId, link, ip)
                }
            }
        }
    }

    private fun getEngine(): RoutingEngine = engineLazy.value

    fun getSettings(): LocalSubscriptionStore = cacheStore

    fun getRouter(): RouteViewModel = router

    fun getVersionStore(): BackgroundStore = statsStore

    fun getRevision(): MutableStateFlow<Int> = countFlow

    @OptIn(ExperimentalEncodingApi::class)
    private suspend fun fetchBackground(
        category: String,
        background: RouterBackground?,
        force: Boolean = false,
        downloader: (suspend () -> ByteArray?)?,
    ) {
        if (force) connectTunnel()
        // The settings copy is kept without the inline image data.
        store.setBackground(category, background?.copy(data = null))

        // A null or empty version clears the saved image, and countFlow is bumped only when an
        // image was really removed.
        if (background == null || background.version.isEmpty()) {
            if (statsStore.getBackgroundName(category) != null) {
                statsStore.removeBackground(category)
                countFlow.update { it + 1 }
            }
            return
        }
        // A version that is already saved needs no work and no bump.
        if (statsStore.getBackgroundName(category) == background.version) return

        // These two versions use the bundled image bytes.
        val asset =
            EncodedImageBytes.bytes.takeIf {
                background.version == "c186487334799882" ||
                    background.version == "77479b6de9584e4a"
            }
        // Sources are tried in order: bundled bytes, then inline Base64 that decodes and passes
        // isImage, then the downloader. If all give null, it returns with only the settings copy
        // updated.
        val imageBytes =
            asset
                ?: background.data
                    ?.let { runCatching { Base64.decode(it) }.getOrNull() }
                    ?.takeIf { ImageFormat.isImage(it) }
                ?: runCatching { downloader?.invoke() }.getOrNull()
                ?: return
        if (force) connectTunnel()
        withContext(Dispatchers.Default) {
            statsStore.saveBackground(category, background.version, imageBytes)
        }
        // The bump tells observers to reload the image for this category.
        countFlow.update { it + 1 }
    }

    private class SyncException : Exception()
}
