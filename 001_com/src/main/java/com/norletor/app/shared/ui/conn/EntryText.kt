/*
 * Renders the entry-node column of the actual route card. It picks one label by checking, in
 * order, for no probe, VPN off, kernel evidence, gone, and a probe error, with the bypass text as
 * the fallback. After any branch, the probe's observed remote is appended whenever one exists.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.norletor.app.shared.route.KernelSeen
import com.norletor.app.shared.route.RouteProbe
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

/** "Entry node" (actual): mode + kernel-seen evidence, then the observed remote if any. */
internal class EntryText(
  private val probe: RouteProbe?,
  private val vpnOn: Boolean,
  private val kernel: KernelSeen?,
  private val gone: Boolean,
  private val fakeIp: Boolean,
  private val colors: WfColors,
) {

  @Composable
  fun entryText(scope: ColumnScope) {
    if (probe == null) {
      Muted("—")
    } else if (!vpnOn) {
      Main(Localizer.translate("route.entryRealNoVpnText"))
    } else if (kernel != null) {
      Main(Localizer.translate("route.entryRealKernelText"))
    } else if (gone) {
      // In the gone case, the first label depends on `fakeIp`, and an alternate-style gone line
      // always follows it.
      Main(Localizer.translate(if (fakeIp) "route.entry.fakeip" else "route.entryRealNoBypass"))
      Sub(Localizer.translate("route.entryRealGone"))
    } else if (probe.error != null) {
      Main(Localizer.translate("route.entryRealUnknownText"), color = colors.ink3)
    } else {
      Main(Localizer.translate("route.entryRealBypassText"))
    }
    // Because of `probe?.`, nothing is appended after the dash when there is no probe.
    probe?.remote?.let { remote ->
      Sub(remote, true)
    }
  }
}
