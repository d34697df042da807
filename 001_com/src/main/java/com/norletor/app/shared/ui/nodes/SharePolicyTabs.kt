/*
 * Renders two settings tabs for the region group that the settings store derives from its app
 * data: a rules tab and a DNS tab. Both tabs collect appData as Compose state and derive the group
 * again on each change, so store edits recompose them. The rules tab lists user rules with a
 * delete confirmation, the group's built-in rules with an optional drill-down into their rule
 * sets, and a sheet for adding a rule. The DNS tab lists the direct and proxy upstreams. RuleCard,
 * RowDivider and RuleRow are the shared building blocks. The sheet, the dialog and the drill-down
 * are each shown by remembered local state, and their dismiss callbacks clear that state.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.model.DnsUpstream
import com.norletor.app.shared.model.DrillRuleSet
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.model.RegionGroup
import com.norletor.app.shared.model.RegionRule
import com.norletor.app.shared.model.UserRule
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.chevron_right
import com.norletor.app.shared.resources.plus
import com.norletor.app.shared.resources.trash
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.ui.components.ConfirmDialog
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSegmented
import com.norletor.app.shared.ui.components.ObSheet
import com.norletor.app.shared.ui.components.SectionTitle
import com.norletor.app.shared.ui.components.SheetFieldRow
import com.norletor.app.shared.ui.components.clickableWithIndication
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.cardSurface

@Composable
fun ShareRulesTab(m: ConfigImporter) {
    val c = AppTheme.colors
    // appData is collected as state, and the group and user rules below are recomputed from it on
    // every recomposition, so a rule added or removed through ConfigImporter appears without extra
    // wiring.
    val app by m.store.state.collectAsState()
    val r = m.store.getRegionGroup(app)
    val userRules = m.store.getUserRules(r.id, app)
    // Each of these states drives one overlay at the end of this function: a true or non-null
    // value shows it, and that overlay's dismiss callback resets it.
    var addSheet by remember { mutableStateOf(false) }
    var drillRuleSet by remember { mutableStateOf<DrillRuleEntry?>(null) }
    // The tag set is cached per group and read again only when getRegionGroup yields a different
    // group or this composable re-enters composition.
    val availableTags = remember(r) { m.platform.preferences.keys }
    var ruleToDelete by remember { mutableStateOf<UserRule?>(null) }

    // User-defined rules
    SectionTitle(Localizer.translate("rules.myTitle"))
    // The card is skipped entirely when there are no user rules, which leaves only the add button
    // and the footer.
    if (userRules.isNotEmpty()) {
        RuleCard {
            userRules.forEachIndexed { index, rule ->
                if (index > 0) {
                    RowDivider()
                }
                // Passing onDelete makes the row show a trash icon instead of a chevron. The tap
                // only records the rule, and removal waits for the confirmation dialog below.
                RuleRow(
                    label = rule.type,
                    value = rule.value,
                    direct = rule.action == "direct",
                    onDelete = {
                        ruleToDelete = rule
                    }
                )
            }
        }
    }

    // Add rule button
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressClickable(AppTheme.pillShape, onClick = { addSheet = true })
            .background(c.navyFill)
            .height(AppTheme.buttonHeight),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ObIcon(Res.Drawable.plus(), modifier = Modifier.padding(end = 7.dp).size(16.dp), tint = c.gold)
        Text(
            Localizer.translate("rules.addRule"),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = c.gold
        )
    }

    Text(
        Localizer.translate("rules.myFooter"),
        fontSize = 12.sp,
        color = c.ink3,
        modifier = Modifier.padding(horizontal = 4.dp)
    )

    // Built-in rules of the current region group
    SectionTitle(
        Localizer.format("rules.defaultTitle", "name" to r.label(Localizer.getCurrentLanguage()))
    )
    RuleCard {
        r.rules.forEachIndexed { index, rule ->
            if (index > 0) {
                RowDivider()
            }
            // This is resolved on every recomposition against the cached tags. A null result
            // leaves the row without onOpen, so the row is not clickable and its chevron is
            // dimmed.
            val ruleSet = selectRuleSetFor(rule, availableTags)
            RuleRow(
                label = rule.type,
                value = rule.value,
                direct = rule.action == "direct",
                onOpen = ruleSet?.let { entry -> { drillRuleSet = entry } }
            )
        }
        // The divider before the catch-all row is added only when built-in rules come before it,
        // so an empty group shows just the final row with no leading line.
        if (r.rules.isNotEmpty()) {
            RowDivider()
        }
        // The catch-all row uses the fixed label final and takes its direct or proxy badge from
        // catchAll. It has no callbacks, so it is inert.
        RuleRow(
            "final",
            Localizer.translate("rules.everythingElse"),
            r.catchAll == "direct"
        )
    }

    if (addSheet) {
        // After a successful save the sheet closes itself through this callback. Clearing the flag
        // also removes the sheet from composition, which discards its field state.
        AddRuleSheet(m, r.id) { addSheet = false }
    }

    // Confirmation before removing a user rule
    ruleToDelete?.let { rule ->
        ConfirmDialog(
            Localizer.format("rules.deleteTitle", "value" to rule.value),
            Localizer.translate("rules.deleteBody"),
            Localizer.translate("settings.delete"),
            { m.removeUserRule(rule) },
            { ruleToDelete = null }
        )
    }

    // The drill-down sheet receives the primary tag and the title. Its query callback hands
    // ConfigImporter.drillRuleSet the whole DrillRuleSet together with the value that the sheet
    // supplies.
    drillRuleSet?.let { entry ->
        PolicyEntriesSheet(
            entry.ruleSet.tag,
            entry.name,
            NodeIcon(),
            { m.drillRuleSet(entry.ruleSet, it) },
            { drillRuleSet = null }
        )
    }
}

// Picks the rule set a default rule can be drilled into, or null when none of its sets is available
private fun selectRuleSetFor(rule: RegionRule, set: Set<String>): DrillRuleEntry? {
    // A rule that maps to a single tag is returned at once, with that tag as title, primary tag
    // and only member, and it is not checked against the available tags.
    val singleTag = JsonCodec.ruleSetTagOf(rule)
    if (singleTag != null) {
        return DrillRuleEntry(singleTag, DrillRuleSet(singleTag, singleTag, listOf(singleTag)))
    }
    // sortedBy is stable, so domain-kind sets move ahead of all others while each kind keeps its
    // order. For a domain set A and an ip set B that are both available, tags becomes [A, B].
    val sorted = JsonCodec.ruleSetsOf(rule).sortedBy { if (it.kind == "domain") 0 else 1 }
    val tags = sorted.map { it.tag }.filter { set.contains(it) }
    // When none of the candidate sets is available, the caller leaves the row without a click
    // action.
    if (tags.isEmpty()) {
        return null
    }
    // An entry built from several sets is titled with the rule's value rather than with a tag.
    return DrillRuleEntry(rule.value, DrillRuleSet(tags.first(), rule.value, tags))
}

@Composable
fun ShareDnsTab(m: ConfigImporter) {
    val app by m.store.state.collectAsState()
    val r = m.store.getRegionGroup(app)
    // The two lists are built once per group and destructured in order: the first feeds the direct
    // row and the second feeds the proxy row.
    val (directUpstreams, proxyUpstreams) = remember(r) { buildDnsUpstreams(r) }

    SectionTitle(
        Localizer.format("dns.title", "name" to r.label(Localizer.getCurrentLanguage()))
    )
    RuleCard {
        DnsRow(Localizer.translate("dns.direct"), directUpstreams, false)
        RowDivider()
        // Only the proxy row passes true, which appends the WAN-direct note under a system
        // upstream.
        DnsRow(Localizer.translate("dns.proxy"), proxyUpstreams, true)
    }
}

@Composable
private fun DnsRow(label: String, upstreams: List<DnsUpstream>, wanDirect: Boolean) {
    val c = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AppTheme.spacingLarge),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            fontSize = 13.sp,
            color = c.ink3
        )
        // The weighted column takes all the width left beside the label, so upstream lines wrap or
        // ellipsize inside it.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The first upstream is the primary one and every later entry is tagged as a backup.
            // For example, a list of three shows the backup label on the second and third entries.
            upstreams.forEachIndexed { index, upstream ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A server value of wan is shown as the localized system label instead of
                    // protocol and host:port.
                    if (upstream.server == "wan") {
                        Text(
                            Localizer.translate("dns.system"),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = c.ink,
                            maxLines = 1
                        )
                    } else {
                        Text(
                            upstream.protocol.uppercase(),
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            color = c.ink3,
                            maxLines = 1
                        )
                        // A weight with fill = false lets a long address shrink and ellipsize to
                        // make room for the backup label, without stretching short addresses.
                        Text(
                            "${upstream.server}:${upstream.port}",
                            modifier = Modifier.weight(1f, fill = false),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                            color = c.ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (index > 0) {
                        Text(
                            Localizer.translate("dns.backup"),
                            fontSize = 12.sp,
                            color = c.ink3,
                            maxLines = 1
                        )
                    }
                }
                // This explanation line sits below its row inside the column and appears only for
                // system entries.
                if (upstream.server == "wan") {
                    Text(
                        Localizer.translate("dns.systemText") + if (wanDirect) " · " + Localizer.translate("dns.wanDirect") else "",
                        fontSize = 12.sp,
                        color = c.ink3
                    )
                }
            }
        }
    }
}

@Composable
private fun RuleCard(content: @Composable ColumnScope.() -> Unit) {
    val c = AppTheme.colors
    // Clipping comes before the surface and the border so that row backgrounds and click feedback
    // stay inside the rounded card shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppTheme.cardShape)
            .cardSurface(AppTheme.cardShape, c.surface)
            .border(0.5.dp, c.line.copy(alpha = 0.6f), AppTheme.cardShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
private fun RowDivider() {
    // This is a one-dp line inset by the default padding on both sides, so it never touches the
    // card edges.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.paddingDefault)
            .height(1.dp)
            .background(AppTheme.colors.divider)
    )
}

@Composable
private fun RuleRow(
    label: String,
    value: String,
    direct: Boolean,
    onDelete: (() -> Unit)? = null,
    onOpen: (() -> Unit)? = null
) {
    val c = AppTheme.colors
    // The row is clickable only when onOpen is set. Otherwise clickableRow is disabled and taps do
    // nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickableWithIndication(enabled = onOpen != null, onClick = { onOpen?.invoke() })
            .padding(AppTheme.spacingLarge),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A fixed 108 dp pill keeps the value column aligned across rows, and long type labels
        // stay on one line.
        Text(
            label,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            color = c.navy,
            maxLines = 1,
            modifier = Modifier
                .width(108.dp)
                .clip(AppTheme.pillShape)
                .background(c.navySoft)
                .padding(horizontal = 8.dp, vertical = 3.dp)
        )
        Text(
            value,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            color = c.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // The badge is green-toned success text for direct and navy for proxy, matching the action
        // chosen in the add sheet.
        Text(
            Localizer.translate(if (direct) "conn.direct" else "conn.proxy"),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (direct) c.success else c.navy,
            maxLines = 1
        )
        // The trash icon and the chevron never appear together. The chevron takes the line color
        // when there is nothing to open.
        if (onDelete != null) {
            ObIcon(
                Res.Drawable.trash(),
                Localizer.translate("settings.delete"),
                modifier = Modifier
                    .pressClickable(CircleShape, onClick = onDelete)
                    .padding(4.dp)
                    .size(15.dp),
                tint = c.danger
            )
        } else {
            ObIcon(
                Res.Drawable.chevron_right(),
                modifier = Modifier.size(14.dp),
                tint = if (onOpen != null) c.ink3 else c.line
            )
        }
    }
}

@Composable
private fun AddRuleSheet(m: ConfigImporter, groupId: String, onDismiss: () -> Unit) {
    val c = AppTheme.colors
    // Field state lives only while the sheet is composed. Each time it opens, it starts with the
    // first rule type, an empty value and the direct action.
    var type by remember { mutableStateOf(ruleTypes().first()) }
    var value by remember { mutableStateOf("") }
    var action by remember { mutableStateOf("direct") }
    ObSheet(
        title = Localizer.translate("rules.addRule"),
        subtitle = Localizer.translate("rules.addRuleDesc"),
        onDismiss = onDismiss,
        primaryLabel = Localizer.translate("common.save"),
        primaryAction = {
            val normalized = normalizeRuleValue(type, value)
            val tag = normalized?.let { JsonCodec.ruleSetTagOf(UserRule(groupId, type, it, action).rule) }
            if (normalized == null) {
                // Checks run in order. First comes a value that normalizeRuleValue rejects, then a
                // derived rule-set tag that is not available, then a rule that addUserRule
                // refuses, which is reported as already existing. The sheet closes only when all
                // three checks pass.
                NoticeManager.showError(Localizer.translate("rules.invalid"))
            } else if (tag != null && !m.platform.preferences.keys.contains(tag)) {
                // Availability is read fresh here rather than from the tab's cached tag set.
                NoticeManager.showError(Localizer.format("rules.noRuleSet", "tag" to tag))
            } else if (!m.addUserRule(UserRule(groupId, type, normalized, action))) {
                NoticeManager.showError(Localizer.translate("rules.exists"))
            } else {
                onDismiss()
            }
        }.takeIf { value.isNotBlank() }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium)) {
            Text(
                Localizer.translate("rules.fieldType"),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = c.ink
            )
            // Option labels are looked up as rules.type. plus the type key. Changing the type also
            // swaps the value placeholder through geoPlaceholder.
            ObSegmented(
                tabs = ruleTypes().map { it to Localizer.translate("rules.type.$it") },
                selected = type,
                onSelect = { type = it }
            )
            SheetFieldRow(
                Localizer.translate("rules.fieldValue"),
                value,
                { value = it },
                geoPlaceholder(type)
            )
            Text(
                Localizer.translate("rules.fieldAction"),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = c.ink
            )
            ObSegmented(
                tabs = listOf("direct" to Localizer.translate("conn.direct"), "proxy" to Localizer.translate("conn.proxy")),
                selected = action,
                onSelect = { action = it }
            )
        }
    }
}

/**
 * The three typed examples are literal strings, and every other rule type falls back to a
 * localized placeholder.
 */
private fun geoPlaceholder(type: String): String = when (type) {
    "domain" -> "www.example.com"
    "domainSuffix" -> "google.com"
    "ipcidr" -> "8.8.8.8/32"
    else -> Localizer.translate("rules.geoPlaceholder")
}

/** Rule types the add sheet offers, in the order of its segments. */
private fun ruleTypes(): List<String> = listOf("domain", "domainSuffix", "ipcidr", "geosite", "geoip")

/**
 * The trimmed, lower-cased value a rule of [type] stores, or null when it does not fit the type:
 * a host name for the domain types, an address with an optional prefix length for ipcidr, and a
 * plain list name for geosite and geoip.
 */
private fun normalizeRuleValue(type: String, value: String): String? {
    val v = value.trim().lowercase()
    val pattern = when (type) {
        "domain", "domainSuffix" -> Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*$")
        "ipcidr" -> Regex("^[0-9a-f:.]+(/[0-9]{1,3})?$")
        else -> Regex("^[a-z0-9!@_-]+$")
    }
    return v.takeIf { pattern.matches(it) }
}

/**
 * The direct and the proxy upstreams of [group]'s DNS settings: each list starts with the main
 * server and goes on with its extras; a blank main server is left out.
 */
private fun buildDnsUpstreams(group: RegionGroup): Pair<List<DnsUpstream>, List<DnsUpstream>> = group.dns.run {
    listOfNotNull(DnsUpstream(direct, directProtocol, directPort, directBootstrap).takeIf { direct.isNotBlank() }) + directExtras to
        listOfNotNull(DnsUpstream(proxy, proxyProtocol, proxyPort, proxyBootstrap).takeIf { proxy.isNotBlank() }) + proxyExtras
}
