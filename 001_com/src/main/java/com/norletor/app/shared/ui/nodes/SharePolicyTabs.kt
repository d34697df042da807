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
import com.norletor.app.shared.store.PolicyEntriesQuery
import com.norletor.app.shared.model.RegionRule
import com.norletor.app.shared.model.UserRule
import com.norletor.app.shared.model.buildDnsUpstreams
import com.norletor.app.shared.model.normalizeRuleValue
import com.norletor.app.shared.model.ruleSetTagFor
import com.norletor.app.shared.model.ruleSetsFor
import com.norletor.app.shared.model.ruleTypes
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.ic_chevron_right
import com.norletor.app.shared.resources.ic_plus
import com.norletor.app.shared.resources.ic_trash
import com.norletor.app.shared.ui.ImportManager
import com.norletor.app.shared.ui.Toaster
import com.norletor.app.shared.ui.components.ConfirmDialog
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSegmented
import com.norletor.app.shared.ui.components.SectionTitle
import com.norletor.app.shared.ui.components.SheetInput
import com.norletor.app.shared.ui.components.SheetLayer
import com.norletor.app.shared.ui.components.clickableRow
import com.norletor.app.shared.ui.components.clickableShape
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.cardSurface

@Composable
fun ShareRulesTab(m: ImportManager) {
    val c = AppTheme.colors
    // appData is collected as state, and the group and user rules below are recomputed from it on
    // every recomposition, so a rule added or removed through ImportManager appears without extra
    // wiring.
    val app by m.settingsStore.appData.collectAsState()
    val r = m.settingsStore.derivedGroup(app)
    val userRules = m.settingsStore.userRules(r.id, app)
    // Each of these states drives one overlay at the end of this function: a true or non-null
    // value shows it, and that overlay's dismiss callback resets it.
    var addSheet by remember { mutableStateOf(false) }
    var drillRuleSet by remember { mutableStateOf<DrillRuleEntry?>(null) }
    // The tag set is cached per group and read again only when derivedGroup yields a different
    // group or this composable re-enters composition.
    val availableTags = remember(r) { m.platform.ruleSetStore.availableTags() }
    var ruleToDelete by remember { mutableStateOf<UserRule?>(null) }

    // User-defined rules
    SectionTitle(Localizer.text("rules.myTitle"))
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
            .clickableShape(AppTheme.pillShape, onClick = { addSheet = true })
            .background(c.navyFill)
            .height(AppTheme.buttonHeight),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ObIcon(Res.drawable.ic_plus, modifier = Modifier.padding(end = 7.dp).size(16.dp), iconColor = c.gold)
        Text(
            Localizer.text("rules.addRule"),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = c.gold
        )
    }

    Text(
        Localizer.text("rules.myFooter"),
        fontSize = 12.sp,
        color = c.ink3,
        modifier = Modifier.padding(horizontal = 4.dp)
    )

    // Built-in rules of the current region group
    SectionTitle(
        Localizer.format("rules.defaultTitle", "name" to r.label(Localizer.language))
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
            Localizer.text("rules.everythingElse"),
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
            Localizer.text("rules.deleteBody"),
            Localizer.text("settings.delete"),
            { m.removeUserRule(rule) },
            { ruleToDelete = null }
        )
    }

    // The drill-down sheet receives the primary tag and the title. Its query callback hands
    // ImportManager.drillRuleSet the whole DrillRuleSet together with the value that the sheet
    // supplies.
    drillRuleSet?.let { entry ->
        PolicyEntriesSheet(
            entry.set.tag,
            entry.title,
            PolicyEntriesQuery(),
            { m.drillRuleSet(entry.set, it) },
            { drillRuleSet = null }
        )
    }
}

// Picks the rule set a default rule can be drilled into, or null when none of its sets is available
private fun selectRuleSetFor(rule: RegionRule, set: Set<String>): DrillRuleEntry? {
    // A rule that maps to a single tag is returned at once, with that tag as title, primary tag
    // and only member, and it is not checked against the available tags.
    val singleTag = ruleSetTagFor(rule)
    if (singleTag != null) {
        return DrillRuleEntry(singleTag, DrillRuleSet(singleTag, singleTag, listOf(singleTag)))
    }
    // sortedBy is stable, so domain-kind sets move ahead of all others while each kind keeps its
    // order. For a domain set A and an ip set B that are both available, tags becomes [A, B].
    val sorted = ruleSetsFor(rule).sortedBy { if (it.kind == "domain") 0 else 1 }
    val tags = sorted.map { it.tag }.filter { set.contains(it) }
    // When none of the candidate sets is available, the caller leaves the row without a click
    // action.
    if (tags.isEmpty()) {
        return null
    }
    // An entry built from several sets is titled with the rule's value rather than with a tag.
    return DrillRuleEntry(rule.value, DrillRuleSet(sorted.first().tag, rule.value, tags))
}

@Composable
fun ShareDnsTab(m: ImportManager) {
    val app by m.settingsStore.appData.collectAsState()
    val r = m.settingsStore.derivedGroup(app)
    // The two lists are built once per group and destructured in order: the first feeds the direct
    // row and the second feeds the proxy row.
    val (directUpstreams, proxyUpstreams) = remember(r) { buildDnsUpstreams(r) }

    SectionTitle(
        Localizer.format("dns.title", "name" to r.label(Localizer.language))
    )
    RuleCard {
        DnsRow(Localizer.text("dns.direct"), directUpstreams, false)
        RowDivider()
        // Only the proxy row passes true, which appends the WAN-direct note under a system
        // upstream.
        DnsRow(Localizer.text("dns.proxy"), proxyUpstreams, true)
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
                            Localizer.text("dns.system"),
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
                            Localizer.text("dns.backup"),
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
                        Localizer.text("dns.systemText") + if (wanDirect) " · " + Localizer.text("dns.wanDirect") else "",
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
            .clickableRow(enabled = onOpen != null, onClick = { onOpen?.invoke() })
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
            Localizer.text(if (direct) "conn.direct" else "conn.proxy"),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (direct) c.success else c.navy,
            maxLines = 1
        )
        // The trash icon and the chevron never appear together. The chevron takes the line color
        // when there is nothing to open.
        if (onDelete != null) {
            ObIcon(
                Res.drawable.ic_trash,
                Localizer.text("settings.delete"),
                modifier = Modifier
                    .clickableShape(CircleShape, onClick = onDelete)
                    .padding(4.dp)
                    .size(15.dp),
                iconColor = c.danger
            )
        } else {
            ObIcon(
                Res.drawable.ic_chevron_right,
                modifier = Modifier.size(14.dp),
                iconColor = if (onOpen != null) c.ink3 else c.line
            )
        }
    }
}

@Composable
private fun AddRuleSheet(m: ImportManager, groupId: String, onDismiss: () -> Unit) {
    val c = AppTheme.colors
    // Field state lives only while the sheet is composed. Each time it opens, it starts with the
    // first rule type, an empty value and the direct action.
    var type by remember { mutableStateOf(ruleTypes().first()) }
    var value by remember { mutableStateOf("") }
    var action by remember { mutableStateOf("direct") }
    SheetLayer(
        title = Localizer.text("rules.addRule"),
        subtitle = Localizer.text("rules.addRuleDesc"),
        onDismiss = onDismiss,
        primaryLabel = Localizer.text("common.save"),
        primaryEnabled = value.isNotBlank(),
        onPrimary = {
            val normalized = normalizeRuleValue(type, value)
            val tag = normalized?.let { ruleSetTagFor(UserRule(groupId, type, it, action).rule) }
            if (normalized == null) {
                // Checks run in order. First comes a value that normalizeRuleValue rejects, then a
                // derived rule-set tag that is not available, then a rule that addUserRule
                // refuses, which is reported as already existing. The sheet closes only when all
                // three checks pass.
                Toaster.error(Localizer.text("rules.invalid"))
            } else if (tag != null && !m.platform.ruleSetStore.availableTags().contains(tag)) {
                // Availability is read fresh here rather than from the tab's cached tag set.
                Toaster.error(Localizer.format("rules.noRuleSet", "tag" to tag))
            } else if (!m.addUserRule(UserRule(groupId, type, normalized, action))) {
                Toaster.error(Localizer.text("rules.exists"))
            } else {
                onDismiss()
            }
        }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium)) {
            Text(
                Localizer.text("rules.fieldType"),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = c.ink
            )
            // Option labels are looked up as rules.type. plus the type key. Changing the type also
            // swaps the value placeholder through geoPlaceholder.
            ObSegmented(
                options = ruleTypes().map { it to Localizer.text("rules.type.$it") },
                selected = type,
                onSelect = { type = it }
            )
            SheetInput(
                Localizer.text("rules.fieldValue"),
                value,
                { value = it },
                geoPlaceholder(type)
            )
            Text(
                Localizer.text("rules.fieldAction"),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = c.ink
            )
            ObSegmented(
                options = listOf("direct" to Localizer.text("conn.direct"), "proxy" to Localizer.text("conn.proxy")),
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
    else -> Localizer.text("rules.geoPlaceholder")
}
