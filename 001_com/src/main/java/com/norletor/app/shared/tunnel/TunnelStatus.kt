/*
 * The tunnel model both parts read: the status of the tunnel, the snapshot a TunnelController
 * publishes, the kernel's controller endpoint and the nodes the kernel skipped at start.
 */
package com.norletor.app.shared.tunnel

import kotlinx.serialization.Serializable

/** A node the kernel left out at start, with why ("detour" names the outbound in [detail]). */
@Serializable
data class SkippedNode(val tag: String, val reason: String = "", val detail: String = "")

/** The kernel's controller address (`host:port`), its bearer secret and the local proxy port. */
data class KernelEndpoint(val controller: String, val secret: String, val port: Int)

sealed class TunnelStatus {
    object Stopped : TunnelStatus()
    object Starting : TunnelStatus()
    object Stopping : TunnelStatus()

    /** Up since [since] (epoch millis); [filterDirect] is set while traffic goes direct on [ssid]. */
    data class Running(
        val since: Long,
        val endpoint: KernelEndpoint?,
        val filterDirect: Boolean = false,
        val ssid: String? = null,
    ) : TunnelStatus()

    /** Paused since [since] on the listed Wi-Fi network [ssid]. */
    data class Paused(val since: Long, val ssid: String?) : TunnelStatus()

    data class Failed(val message: String) : TunnelStatus()
}

/** What a TunnelController publishes: the status with the kernel's name, profile and skipped nodes. */
data class TunnelSnapshot(
    val status: TunnelStatus = TunnelStatus.Stopped,
    val kernel: String? = null,
    val profileId: String? = null,
    val skipped: List<SkippedNode> = emptyList(),
)

/** True when nothing is running or on its way: stopped or failed. */
fun isIdle(snapshot: TunnelSnapshot): Boolean =
    snapshot.status is TunnelStatus.Stopped || snapshot.status is TunnelStatus.Failed

/** True when no tunnel is up, starting or paused. */
fun isDisconnected(snapshot: TunnelSnapshot): Boolean =
    isIdle(snapshot) || snapshot.status is TunnelStatus.Stopping
