/*
 * Renders one profile's proxy screen with three tabs (policies, node groups, subscriptions), plus
 * latency tests, proxy selection, subscription updates and a node details dialog. Profile data
 * comes from the settings store. When the tunnel is running, a client built from its controller
 * loads the delay history and polls connection and load-balancer data. Results from the tunnel are
 * held in remembered state keyed on the profile and controller, so they start empty whenever
 * either one changes. ProxyResolver merges the bundle with these results, and ProxiesUi
 * combines the view, the UI state maps and the callbacks that addCards draws from.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.kernel.KernelConnection
import com.norletor.app.shared.kernel.KernelProxy
import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.model.BundleSettingsReader
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.model.TestSettings
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.platform.formatEpochDate
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.chevron_down
import com.norletor.app.shared.resources.refresh
import com.norletor.app.shared.resources.zap
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.ui.components.NodeIconView
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSpinner
import com.norletor.app.shared.ui.components.NavyTabBar
import com.norletor.app.shared.ui.components.TagPill
import com.norletor.app.shared.ui.components.NavySpeedTestButton
import com.norletor.app.shared.ui.components.NavyIconButton
import com.norletor.app.shared.ui.components.addCards
import com.norletor.app.shared.ui.components.bottomNavClearance
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.WfColors
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.StatusColors
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * [TestSettings] for the latency views below; they read the low/medium
 * latency thresholds from it.
 * Static composition local; readers with no provider above them get the value from
 * defaultTestSettings.
 */
val LocalTestSettings: ProvidableCompositionLocal<TestSettings> = staticCompositionLocalOf(::defaultTestSettings)
val highlightColor = StatusColors.colorHigh
private val defaultIconColor = StatusColors.colorLow
private val errorColor = Color(0xFFFF5861)

@Composable
fun RouterProxies(appModel: ConfigImporter, profileId: String) {
    val colors = AppTheme.colors
    val profilesState by appModel.store.state.collectAsState()
    val tunnelState by appModel.platform.tunnelConfig.state.collectAsState()
    // Null unless the tunnel status is Running; a null value disables tests, delay loading and
    // live polling below.
    val running = tunnelState.status as? TunnelStatus.Running
    // Returns early and draws nothing if the store has no bundle for this id or the profile list
    // has no matching profile.
    val bundle = appModel.store.getBundle(profileId) ?: return
    val profile = profilesState.profiles.firstOrNull { it.id == profileId } ?: return
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf("policies") }
    val testing = remember { mutableStateListOf<String>() }
    // Keyed on the profile and controller, so delays, connections and balancer states are
    // recreated empty when either changes, while the expansion, collapse and pending-selection
    // maps survive.
    val delays = remember(profileId, running?.endpoint) { mutableStateMapOf<String, KernelProxy>() }
    val connections = remember(profileId, running?.endpoint) { mutableStateOf(emptyList<KernelConnection>()) }
    val balancerStates = remember(profileId, running?.endpoint) {
        mutableStateOf(
            emptyList<KernelConnection>()
        )
    }
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    val pendingSelections = remember { mutableStateMapOf<String, Map<String, String>>() }
    val collapsedPolicies = remember { mutableStateMapOf<String, Boolean>() }
    val collapsedGroups = remember { mutableStateMapOf<String, Boolean>() }
    val collapsedSubscriptions = remember { mutableStateMapOf<String, Boolean>() }
    var detailsTag by remember { mutableStateOf<String?>(null) }
    val chains = remember { mutableStateOf(emptyList<Pair<List<String>, Long>>()) }
    val updatingIds by appModel.selectedIds.collectAsState()
    val updateState = remember { mutableStateOf<LocalSubscriptionStore.Availability?>(null) }

    val fingerprint = appModel.store.getSharedBundle(profileId)?.fingerprint
    // Runs again when the remote bundle's fingerprint changes, so the subscription state is
    // re-read after the bundle is replaced.
    LaunchedEffect(profileId, fingerprint) {
        updateState.value = appModel.subscriptionState(profileId)
    }

    LaunchedEffect(profileId, running?.endpoint) {
        // Cleared before the running check, so stopping the tunnel removes old delays instead of
        // leaving stale results on screen.
        delays.clear()
        val client = running?.endpoint?.let { ProxyParser.create(it) } ?: return@LaunchedEffect
        ProxyPollSuspend(delays, client).runSuspend()
    }

    val anyExpanded = expanded.values.any { it }
    val loadBalanceGroups = remember(bundle) {
        bundle.groups().filter { it.type == "loadbalance" }.map { it.tag }.toSet()
    }
    // Live data is only polled while a group is expanded or load-balance groups exist
    LaunchedEffect(profileId, running?.endpoint, anyExpanded, loadBalanceGroups) {
        // Only chains is reset on every restart, including when all groups collapse; connections
        // and balancerStates keep their last fetched values.
        chains.value = emptyList()
        val client = running?.endpoint?.let { ProxyParser.create(it) } ?: return@LaunchedEffect
        if (!anyExpanded && loadBalanceGroups.isEmpty()) return@LaunchedEffect
        // Only load-balance group names are kept for recent connections; for example, a bundle
        // with one group of type "loadbalance" named "lb" keeps closed connections through {"lb"}.
        SubscriptionStateUpdate(client, loadBalanceGroups, anyExpanded, balancerStates, connections, chains).runSuspend()
    }

    // Copies the observable map into a plain map, which compares by content, so each new delay
    // result changes the remember key and rebuilds the view.
    val delaySnapshot = delays.toMap()
    val view = remember(
        appModel,
        profileId,
        bundle,
        delaySnapshot,
        connections.value,
        balancerStates.value,
        profilesState.selections
    ) {
        // The selection lambda captures this composition's profilesState; profilesState.selections
        // is a key, so a changed selection rebuilds the view with a fresh capture.
        ProxyResolver(bundle, delaySnapshot, connections.value, balancerStates.value) { group ->
            appModel.store.resolveSelection(profileId, group, profilesState)
        }
    }
    val bundleView = bundle.view
    val policyTags = bundle.policyTags()
    val groupTags = bundle.groupTags()
    val subscriptions = bundleView.subscriptions
    // One remembered four-permit semaphore is passed to every test entry point on this screen, so
    // they all share the same permits.
    val testSemaphore = remember { Semaphore(4) }
    // Skipped nodes are taken into account only while running; otherwise no tag is marked as
    // skipped.
    val skippedTags =
        if (running != null) tunnelState.skipped.map { it.tag }.toSet() else emptySet()

    // Arguments are positional and must follow ProxiesUi's parameter order. The final flag
    // is true once the subscription availability has been read.
    val content = ProxiesUi(
        view,
        profileId,
        running != null,
        skippedTags,
        testing,
        chains.value,
        expanded,
        pendingSelections,
        collapsedPolicies,
        collapsedGroups,
        collapsedSubscriptions,
        { group: String ->
            subscribeOne(view, testing, running, scope, bundle, delays, testSemaphore, group)
        },
        { group: String, member: String ->
            subscribeNode(view, testing, running, scope, bundle, delays, testSemaphore, group, member)
        },
        { group: String, source: String, tags: List<String> ->
            subscribeChildren(view, running, testing, scope, bundle, delays, testSemaphore, group, source, tags)
        },
        { group: String, previous: String?, proxy: String ->
            updateSelection(pendingSelections, view, appModel, group, proxy, previous)
        },
        { tag: String -> detailsTag = tag },
        updatingIds,
        { id: String -> scope.launch { NoticeManager.show(appModel.refreshLocalSubscription(profileId, id)) } },
        updateState.value != null,
    )

    Column(Modifier.fillMaxSize()) {
        // The keys "policies", "groups" and "subs" are compared as literal strings here, in the
        // button logic and in addCards, so renaming one breaks tab switching.
        val tabs = listOf(
            "policies" to Localizer.translate("proxies.policies"),
            "groups" to Localizer.translate("proxies.nodes"),
            "subs" to Localizer.translate("proxies.subs"),
        )
        NavyTabBar(tabs, tab, { tab = it }) {
            if (tab == "subs") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NavySpeedTestButton(
                        testing.isNotEmpty(),
                        running != null && subscriptions.isNotEmpty(),
                        {
                            subscribeViews(
                                subscriptions, testing, view, running, scope, bundle, delays, testSemaphore
                            )
                        },
                    )
                    // The fourth argument is false only when subscriptions exist and the availability
                    // is not read yet. With an empty list it stays true, while the third argument is
                    // false.
                    NavyIconButton(
                        Res.Drawable.refresh(),
                        subscriptions.any { it.id in updatingIds },
                        subscriptions.isNotEmpty(),
                        subscriptions.isEmpty() || updateState.value != null,
                        { refreshViews(scope, updateState, appModel, profileId, subscriptions) },
                    )
                }
            } else {
                NavySpeedTestButton(
                    testing.isNotEmpty(),
                    running != null,
                    {
                        // tab is read when the button is clicked, so the policies tab tests
                        // policyTags and the groups tab tests groupTags.
                        subscribeNew(
                            view, testing, running, scope, bundle, delays, testSemaphore,
                            if (tab == "policies") policyTags else groupTags
                        )
                    },
                )
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = AppTheme.padding,
                top = AppTheme.padding,
                end = AppTheme.padding,
                bottom = bottomNavClearance(),
            )
        ) {
            addCards(policyTags, groupTags, subscriptions, tab, content, colors)
        }
    }

    // Shown while detailsTag is non-null; the dismiss callback clears it. Edits are applied to the
    // profile that was looked up at the top of this composable.
    detailsTag?.let { tag ->
        PolicyEntriesSheet(
            tag,
            view.displayName(tag),
            view.iconFor(tag),
            { query -> appModel.drillProfile(profile, query) },
            { detailsTag = null },
        )
    }
}

/*
 * Private layout helpers that lay items out in full-width rows with padding for short rows, and
 * draw a faint horizontal divider.
 */
/**
 * Lays out one grid row: each item is drawn by the caller's content lambda, spaced by the theme's
 * medium spacing and aligned to the top.
 */
@Suppress("LongParameterList")
@Composable
internal fun <T> GridRow(
    list: List<T>,
    content: @Composable RowScope.(T) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
        verticalAlignment = Alignment.Top
    ) {
        list.forEach { item ->
            content(item)
        }
        // Fill the remaining columns so a short row keeps the two-column widths
        repeat(2 - list.size) {
            // With one item, one weighted spacer takes the second slot; with two or more, repeat
            // gets zero or a negative count and adds nothing.
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
internal fun Divider() {
    // A full-width, one-dp line in the theme divider colour at ten percent alpha.
    Box(Modifier.fillMaxWidth().height(1.dp).background(AppTheme.colors.divider.copy(alpha = 0.1f)))
}

/*
 * Draws one selectable card for a member of a proxy group, showing its icon, name, subtitle and
 * either an unsupported pill or a latency tag. The selected flag drives the background, border
 * strength and text colours, and the shared accentColor supplies the selected title colour. The
 * tap handlers pass straight into the clickable modifier and into LatencyTag.
 */
/**
 * Read once at file level, so every card shows its selected title in the same colour.
 */
private val accentColor = StatusColors.colorFallback

// Card for one group member: icon and name on the first row, subtitle and either an
// "unsupported" pill or the latency tag on the second.
@Composable
internal fun MemberCard(name: String, icon: NodeIcon, subtitle: String, selected: Boolean, latency: Int?, testing: Boolean, onTest: (() -> Unit)?, onSelect: (() -> Unit)?, modifier: Modifier, unsupported: Boolean = false) {
    val colors = AppTheme.colors
    val shape = AppTheme.cardShape
    val titleColor = if (selected) accentColor else colors.ink
    // A selected card draws its subtitle in the accent colour too; an unselected one dims ink to
    // 60% alpha, so the subtitle reads fainter than the name.
    val subtitleColor = if (selected) titleColor else colors.ink.copy(alpha = 0.60f)
    // The modifier order matters: clipping comes before the background so the fill follows the
    // card shape, and padding comes last so it sits inside the border and the click area.
    Column(
        modifier = modifier.clip(shape)
            .background(if (selected) colors.success else colors.paper)
            .border(1.dp, colors.ink.copy(alpha = if (selected) 0.16f else 0.08f), shape)
            .combinedClickable(enabled = true, onLongClick = onTest, onClick = { onSelect?.invoke() })
            .padding(AppTheme.spacingLarge),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 4dp spacer is added only together with the icon, so names without an icon start
            // flush at the left.
            if (icon.hasSvg) {
                NodeIconView(icon, width = 16.dp, height = 16.dp)
                Spacer(Modifier.width(4.dp))
            }
            Text(name, color = titleColor, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A fixed 20dp height keeps this row the same size whether it holds the pill or the
        // latency tag.
        Row(Modifier.fillMaxWidth().height(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the subtitle take only the width left over and ellipsize, so the
            // trailing tag keeps its natural size.
            Text(subtitle, Modifier.weight(1f), color = subtitleColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An unsupported card shows only the pill, so latency and testing are not displayed.
            if (unsupported) {
                TagPill(Localizer.translate("nodes.unsupported"), colors.danger, colors.dangerSoft)
            } else {
                LatencyTag(latency, testing, onTest, colors.white)
            }
        }
    }
}

/*
 * Provides two round icon buttons and two text formatters, one for decimal byte sizes and one for
 * localised relative times. Each button shows a spinner instead of its glyph while loading, and
 * dims the glyph to 35% alpha when inactive. The formatters are pure functions and share no state.
 */
private val DefaultIconColor = StatusColors.colorLow

/** Round icon test button.
 * Spinner while loading; otherwise the test glyph, dimmed when not active.
 * Clickable only while active and not loading.
 */
@Composable
internal fun iconTestButton(loading: Boolean, active: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    // Clicks are disabled while loading or inactive, so a tap during a running test is ignored.
    Box(
        modifier =
            Modifier.size(32.dp)
                .pressClickable(CircleShape, enabled = active && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            ObSpinner(14.dp, c.ink2)
        } else {
            val tint = c.ink.copy(alpha = if (active) 1f else 0.35f)
            ObIcon(Res.Drawable.zap(), modifier = Modifier.size(16.dp), tint = tint)
        }
    }
}

/** Round refresh button. Spinner while loading; clickable while not loading. */
@Composable
internal fun iconRefreshButton(loading: Boolean, active: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    // Unlike the test button, only loading disables clicks here. An inactive button stays
    // clickable and is only dimmed.
    Box(
        modifier =
            Modifier.size(32.dp).pressClickable(CircleShape, enabled = !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            ObSpinner(14.dp, c.ink2)
        } else {
            val tint = c.ink.copy(alpha = if (active) 1f else 0.35f)
            ObIcon(Res.Drawable.refresh(), modifier = Modifier.size(16.dp), tint = tint)
        }
    }
}

/** Decimal (SI, power-of-1000) byte formatter, e.g. `1.5 kB`, `2.2 MB`.
 * One decimal of precision, trimming a trailing `.0`. */
fun formatByteSize(bytes: Long): String {
    val units = listOf("B", "kB", "MB", "GB", "TB", "PB", "EB")
    // Negative input is clamped to zero, so it prints as "0 B" just as zero does.
    val clamped = bytes.coerceAtLeast(0L)
    if (clamped < 1L) return "0 B"
    // The unit index is floor(log10(bytes) / 3), capped at the last unit so huge values stay
    // within EB. For 1500 bytes, log10 is about 3.18, which gives index 1 (kB), and dividing by
    // 1000 gives 1.5.
    val exp = floor(log10(clamped.toDouble()) / 3).toInt().coerceAtMost(units.lastIndex)
    val scaled = clamped / 1000.0.pow(exp.toDouble())
    // One decimal place, then drop a trailing `.0`.
    val rounded = (scaled * 10.0).roundToLong() / 10.0
    // A whole result prints without a decimal, so 2000 bytes rounds to 2.0 and prints as "2 kB".
    // Any other result uses the one-decimal Double text.
    val text = if (rounded % 1.0 == 0.0) rounded.toLong().toString() else rounded.toString()
    return "$text ${units[exp]}"
}

/**
 * Localised relative time between [nowMillis] and [thenMillis]. [bare] returns the
 * phrase without the past/future affix.
 */
fun formatRelativeTime(nowMillis: Long, thenMillis: Long, bare: Boolean = false): String {
    // Only the magnitude chooses the unit. The sign of then minus now is kept to pick the affix
    // key at the end.
    val diff = thenMillis - nowMillis
    val adiff = kotlin.math.abs(diff)
    val s = adiff / 1000.0
    val m = s / 60
    val h = m / 60
    val d = h / 24
    // 30.436875 is the mean Gregorian month in days (365.2425 / 12), and years below are counted
    // as twelve of these.
    val mo = d / 30.436875
    val rtf =
        when {
            // Each branch compares a rounded value with a cut-off and falls through to the next
            // larger unit. For 36 hours, h rounds to 36, which is past 35, so d rounds to 2 and
            // the day count label gets 2.
            s.roundToLong() <= 44L -> Localizer.translate("rel.s")
            s.roundToLong() <= 89L -> Localizer.translate("rel.m")
            m.roundToLong() <= 44L -> formatCountLabel("rel.m", "rel.mm", m.roundToLong())
            m.roundToLong() <= 89L -> Localizer.translate("rel.h")
            h.roundToLong() <= 21L -> formatCountLabel("rel.h", "rel.hh", h.roundToLong())
            h.roundToLong() <= 35L -> Localizer.translate("rel.d")
            d.roundToLong() <= 25L -> formatCountLabel("rel.d", "rel.dd", d.roundToLong())
            d.roundToLong() <= 45L -> Localizer.translate("rel.M")
            mo.roundToLong() <= 10L -> formatCountLabel("rel.M", "rel.MM", mo.roundToLong())
            mo.roundToLong() <= 17L -> Localizer.translate("rel.y")
            else -> formatCountLabel("rel.y", "rel.yy", (mo / 12).roundToLong())
        }
    // A zero difference takes the past affix, as a negative one does.
    return if (bare) rtf else Localizer.format(if (diff > 0L) "rel.future" else "rel.past", "s" to rtf)
}

/** Default `TestSettings`. */
private fun defaultTestSettings(): TestSettings = TestSettings()

/*
 * Drives latency probes for proxy groups, members and view subscriptions, and gates settings
 * writes and node refreshes on the store's availability. Each subscribe helper turns its request
 * into string keys and test targets, then calls startSubscriptions. That function marks the keys
 * in the shared inFlight list, launches the probes on the given scope and writes the results into
 * the shared cache map. A key stays in inFlight until its whole batch ends, so any overlapping
 * request is dropped rather than queued.
 */
/**
 * Reads the availability once, so the when over its result sees one consistent value.
 */
private fun readState(state: MutableState<LocalSubscriptionStore.Availability?>): LocalSubscriptionStore.Availability? =
    state.value

private fun writeState(
    state: MutableState<LocalSubscriptionStore.Availability?>,
    availability: LocalSubscriptionStore.Availability
) {
    state.value = availability
}

private val defaultTimeout = StatusColors.colorHigh

/**
 * Runs one probe batch for keys. It does nothing when there is no running status or endpoint, or
 * when targets is empty.
 */
private fun startSubscriptions(
    status: TunnelStatus.Running?,
    inFlight: SnapshotStateList<String>,
    scope: CoroutineScope,
    proxyState: ProxyResolver,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    keys: List<String>,
    targets: List<TestTarget>,
    extra: List<String>
) {
    val endpoint = status?.endpoint ?: return
    // All-or-nothing check: with keys [a, b] and b already in flight, the whole batch is skipped,
    // including a.
    if (targets.isEmpty() || keys.any { it in inFlight }) return
    // Keys are marked before launching, so a call made while the coroutine is still starting
    // already sees them as busy.
    inFlight += keys
    scope.launch {
        try {
            // One parser store per batch, shared by every latency check and by the group counts
            // below.
            val store = ProxyParser.create(endpoint)
            // distinct() keeps repeated targets from being checked twice. Every check runs
            // concurrently with the shared semaphore, and awaitAll waits for all of them before
            // the extra tags are counted.
            targets.distinct()
                .map { target ->
                    async {
                        SubscriptionLatencyCheck(
                            semaphore = semaphore,
                            store = store,
                            tag = target.tag,
                            url = target.url,
                            bundle = bundle,
                            expected = target.expected,
                            statusMap = cache
                        ).runSuspend(this)
                    }
                }
                .awaitAll()
            // Then probe each extra table tag in turn.
            for (tableTag in extra.distinct()) {
                // Each extra tag is counted with its own test URL and expected status, using the
                // timeout from the bundle's test settings.
                store.countByGroup(
                    tableTag,
                    proxyState.testUrl(tableTag),
                    BundleSettingsReader.resolveTestSettings(bundle).timeoutMs,
                    false,
                    proxyState.expectedStatus(tableTag)
                )
            }
            // The cache is filled only after every check and count succeeds. An exception skips
            // this step but still reaches finally.
            cache.putAll(store.getAllEntries() ?: emptyMap())
        } finally {
            // Runs on success, failure or cancellation, so keys are never left marked as in
            // flight.
            inFlight -= keys.toSet()
        }
    }
}

/** Subscribes the keys that are not already in flight. */
private fun subscribeNew(
    proxyState: ProxyResolver,
    inFlight: SnapshotStateList<String>,
    status: TunnelStatus.Running?,
    scope: CoroutineScope,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    keys: List<String>
) {
    // Unlike startSubscriptions, busy keys are filtered out one by one, so the remaining keys
    // still run.
    val newKeys = keys.filterNot { it in inFlight }
    if (newKeys.isEmpty()) return
    // resolveTargets supplies both the targets to check and the reselect tags, which are counted
    // afterwards as extra tags.
    val resolved = proxyState.resolveTargets(newKeys)
    startSubscriptions(status, inFlight, scope, proxyState, bundle, cache, semaphore, newKeys, resolved.targets, resolved.reselect)
}

/** Probes a single key. */
private fun subscribeOne(
    proxyState: ProxyResolver,
    inFlight: SnapshotStateList<String>,
    status: TunnelStatus.Running?,
    scope: CoroutineScope,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    key: String
) {
    subscribeNew(proxyState, inFlight, status, scope, bundle, cache, semaphore, listOf(key))
}

/** Probes one member under a section. */
private fun subscribeNode(
    proxyState: ProxyResolver,
    inFlight: SnapshotStateList<String>,
    status: TunnelStatus.Running?,
    scope: CoroutineScope,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    section: String,
    member: String
) {
    // A member that does not resolve is ignored.
    val leaf = proxyState.resolveLeaf(member) ?: return
    // A group member is probed under its own tag key, so it shares in-flight tracking with a
    // direct probe of that group.
    if (leaf.isGroup) {
        subscribeOne(proxyState, inFlight, status, scope, bundle, cache, semaphore, leaf.tag)
        return
    }
    // A plain member uses the composite key "m:section:member", so the same member under two
    // sections is tracked separately. It is tested with the section's URL and expected status.
    startSubscriptions(
        status, inFlight, scope, proxyState, bundle, cache,
        semaphore,
        listOf("m:$section:$member"),
        proxyState.expandEndpoints(leaf.tag, proxyState.testUrl(section), proxyState.expectedStatus(section)),
        emptyList()
    )
}

/**
 * Probes the endpoints expanded from several seed tags under the single key, all using the test
 * URL and expected status of tag.
 */
private fun subscribeChildren(
    proxyState: ProxyResolver,
    status: TunnelStatus.Running?,
    inFlight: SnapshotStateList<String>,
    scope: CoroutineScope,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    key: String,
    tag: String,
    seeds: List<String>
) {
    val url = proxyState.testUrl(tag)
    val targets = seeds.flatMap { seed ->
        proxyState.expandEndpoints(seed, url, proxyState.expectedStatus(tag))
    }
    // The key itself is tracked as in flight while its children are probed.
    startSubscriptions(status, inFlight, scope, proxyState, bundle, cache, semaphore, listOf(key), targets, emptyList())
}

/** Subscribes every view subscription that is not already in flight. */
internal fun subscribeViews(
    list: List<ViewSubscription>,
    inFlight: SnapshotStateList<String>,
    proxyState: ProxyResolver,
    status: TunnelStatus.Running?,
    scope: CoroutineScope,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore
) {
    // Subscriptions already in flight drop out one by one; their keys take the form "sub:id".
    val enabled = list.filterNot { "sub:${it.id}" in inFlight }
    val keys = enabled.map { "sub:${it.id}" }
    // Targets use each subscription's own test URL, and no expected status is passed here.
    val targets = enabled.flatMap { sub ->
        sub.nodes.flatMap { tag ->
            proxyState.expandEndpoints(tag, proxyState.testUrl("sub:${sub.id}"))
        }
    }
    // If every subscription is busy or none has nodes, targets is empty and nothing starts.
    startSubscriptions(status, inFlight, scope, proxyState, bundle, cache, semaphore, keys, targets, emptyList())
}

internal fun refreshViews(
    scope: CoroutineScope,
    state: MutableState<LocalSubscriptionStore.Availability?>,
    importer: ConfigImporter,
    name: String,
    subscriptions: List<ViewSubscription>
) {
    // Ready launches a refresh of the given subscription ids and shows its result as a notice.
    // Unavailable shows the reason instead.
    when (val s = readState(state)) {
        LocalSubscriptionStore.Availability.Ready -> scope.launch {
            val telemetryResult = importer.refreshNodes(name, subscriptions.map { it.id })
            NoticeManager.show(telemetryResult)
        }
        is LocalSubscriptionStore.Availability.Unavailable -> NoticeManager.showError(s.reason)
        // A null availability does nothing and shows no notice.
        null -> {}
    }
}

/** Updates the stored selection of a group and persists it when it changed. */
private fun updateSelection(
    map: SnapshotStateMap<String, Map<String, String>>,
    proxyState: ProxyResolver,
    importer: ConfigImporter,
    group: String,
    selected: String,
    mapKey: String?
) {
    // The map entry is rewritten only when mapKey is given; the persistence step below runs either
    // way.
    if (mapKey != null) {
        val current = (map[mapKey] ?: emptyMap()).toMutableMap()
        // Clears every tag reachable from the group first, so choices left over from the old
        // selection do not remain.
        proxyState.reachableTags(group).forEach { current.remove(it) }
        val members = proxyState.membersOf(group)
        // The group keeps an entry only when selected is one of its members and is selector-like;
        // otherwise the entry is removed.
        if (selected in members && proxyState.isSelectorLike(selected)) current[group] = selected else current.remove(group)
        // Storing a fresh map under the key records the change in the SnapshotStateMap.
        map[mapKey] = current
    }
    // Persistence is skipped when selected already equals the group's current child.
    if (selected != proxyState.selectedChild(group)) importer.updateBundleFlag(group, selected)
}

/*
 * Compose UI pieces for a proxies screen: a lookup that turns lowercase protocol identifiers into
 * display labels, plus two pill-shaped buttons. Both buttons read the theme palette and pill shape
 * and delegate taps to the caller's onClick. Neither button holds state; PenetrationButton takes
 * its expanded flag from the caller, which must flip it in onClick for the look to change.
 */
// Maps a protocol type to its display name; unknown types are shown as given.
private fun protocolDisplayName(proto: String): String = when (proto) {
    "shadowtls" -> "ShadowTLS"
    "shadowsocks" -> "Shadowsocks"
    "anytls" -> "AnyTLS"
    "direct" -> "Direct"
    "wireguard" -> "WireGuard"
    "trojan" -> "Trojan"
    "hysteria2" -> "Hysteria2"
    "urltest" -> "URLTest"
    "hysteria" -> "Hysteria"
    "dns" -> "DNS"
    "ssh" -> "SSH"
    "tor" -> "Tor"
    "http" -> "HTTP"
    "tuic" -> "TUIC"
    "block" -> "Reject"
    "naive" -> "Naive"
    "socks" -> "SOCKS"
    "vless" -> "VLESS"
    "vmess" -> "VMess"
    "selector" -> "Selector"
    "loadbalance" -> "LoadBalance"
    else -> proto
}

/**
 * Small pill button labelled with the domain drill text.
 */
@Composable
internal fun DrillButton(onClick: () -> Unit) {
    val palette = AppTheme.colors
    // Background comes before padding in the chain, so the paper fill covers the full 24dp height
    // and the 8dp side insets, not just the text.
    Box(
        modifier = Modifier
            .height(24.dp)
            .pressClickable(shape = AppTheme.pillShape, onClick = onClick)
            .background(palette.paper)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Limited to one line so longer translations cannot grow past the fixed 24dp height; the
        // ink is drawn at 80% alpha.
        Text(
            text = Localizer.translate("proxies.domainDrill"),
            color = palette.ink.copy(alpha = 0.8f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Toggle button for the strategy drill: filled while expanded, outlined otherwise.
 */
@Composable
internal fun PenetrationButton(expanded: Boolean, onClick: () -> Unit) {
    val palette = AppTheme.colors
    // Text and chevron share this color, so they switch together between the selected-pill
    // contrast color and ink2.
    val contentColor = if (expanded) palette.onSelectedPill else palette.ink2
    // The then() call applies exactly one of a filled background or a 1dp ink2 border, both in the
    // pill shape. The 96dp minimum width and centered 6dp spacing keep the label and chevron
    // centered in the pill.
    Row(
        modifier = Modifier
            .height(32.dp)
            .widthIn(min = 96.dp)
            .pressClickable(shape = AppTheme.pillShape, onClick = onClick)
            .then(
                if (expanded) Modifier.background(palette.selectedPill)
                else Modifier.border(width = 1.dp, color = palette.ink2, shape = AppTheme.pillShape)
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label key follows expanded: hideDrill while open, strategyDrill while closed.
        Text(
            text = Localizer.translate(if (expanded) "proxies.hideDrill" else "proxies.strategyDrill"),
            color = contentColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // Chevron points up while expanded.
        ObIcon(
            resource = Res.Drawable.chevron_down(),
            modifier = Modifier.size(16.dp).rotate(if (expanded) 180f else 0f),
            tint = contentColor,
        )
    }
}

/*
 * Renders proxy latency as a pill or a dot, and turns byte counts into short SI strings. Both
 * latency views pick their colour through latencyTextColor, which reads the low and medium
 * thresholds from LocalTestSettings. A caller that wants other thresholds provides a TestSettings
 * through that local higher in the tree; otherwise the defaultTestSettings() value applies.
 * formatBytes is a separate pure function with no shared state.
 */
val DefaultStatusColor: Color = StatusColors.colorMid

/**
 * Status colour for a latency value. Thresholds come from [LocalTestSettings].
 */
@Composable
fun latencyTextColor(ms: Int): Color =
    StatusColors.colorForLevel(
        ms,
        LocalTestSettings.current.lowLatency,
        LocalTestSettings.current.mediumLatency,
    )

/**
 * The delay pill. Three mutually-exclusive states:
 * 1. [loading]        -> spinner
 * 2. [value] != null  -> number coloured by latency tier
 * 3. otherwise        -> icon
 */
@Composable
internal fun LatencyTag(
    value: Int?,
    loading: Boolean,
    onClick: (() -> Unit)?,
    background: Color,
    modifier: Modifier = Modifier,
) {
    val c = AppTheme.colors
    // Clickable only when there is a handler and no measurement is running.
    Box(
        modifier = modifier
            .height(20.dp)
            .widthIn(min = 40.dp)
            .clip(AppTheme.pillShape)
            .background(background)
            .clickable(enabled = onClick != null && !loading) { onClick?.invoke() }
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order sets priority: while loading is true the spinner shows even if an older
        // value is present, and the icon appears only when there is neither a measurement nor a
        // running one.
        when {
            loading -> ObSpinner(size = 12.dp, color = c.ink2)
            value != null -> Text(
                text = value.toString(),
                color = latencyTextColor(value),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
            else -> ObIcon(
                resource = Res.Drawable.zap(),
                modifier = Modifier.size(12.dp),
                tint = c.ink,
            )
        }
    }
}

/**
 * Compact latency indicator: a dot in the latency tier colour, a faded one
 * when unmeasured, with a white centre while a measurement is running.
 */
@Composable
private fun LatencyDot(
    value: Int?,
    loading: Boolean,
    onClick: () -> Unit,
) {
    // The dot keeps its tier colour during a measurement, so loading only adds the white centre
    // set below and never hides the last value.
    val color = when {
        value != null -> latencyTextColor(value)
        else -> AppTheme.colors.ink3.copy(alpha = 0.55f)
    }
    Box(
        modifier = Modifier
            .size(16.dp)
            .clip(CircleShape)
            .background(color)
            .clickable(null, null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A small white dot marks a running measurement.
        if (loading) Box(
            Modifier.size(8.dp).clip(CircleShape).background(Color.White),
        )
    }
}

/**
 * Format total bytes with SI decimal units (1000-base, "kB"/"MB"/"GB"...).
 * Precision adapts to the magnitude: two decimals below 10 (`1.23 MB`),
 * one below 100 (`12.3 MB`), and integers from 100 on (`123 MB`).
 */
fun formatBytes(bytes: Long): String {
    // Every count under 1000 returns unscaled, including zero ("0 B") and negative values ("-5
    // B").
    if (bytes < 1000) return "$bytes B"
    val units = listOf("kB", "MB", "GB", "TB", "PB")
    var value = bytes.toDouble() / 1000.0
    var idx = 0
    // Scaling stops at "PB", so larger inputs keep a value above 1000. Long.MAX_VALUE gives about
    // 9223, which prints as "9223 PB".
    while (value >= 1000.0 && idx < units.lastIndex) { value /= 1000.0; idx++ }
    val sig: Int = when {
        value >= 100 -> 0
        value >= 10 -> 1
        else -> 2
    }
    val factor = 10.0.pow(sig)
    // This rounds to sig decimals by scaling up, rounding and scaling back. For 1234567 bytes,
    // value is 1.234567 MB with sig 2, so 123.4567 rounds to 123 and divides back to 1.23, giving
    // "1.23 MB".
    val rounded = (value * factor).roundToLong() / factor
    // With no decimals show the whole number; otherwise strip trailing zeros
    // and a dangling point (so "12.0" -> "12", "1.10" -> "1.1").
    val number = if (sig == 0) rounded.roundToLong().toString()
    else rounded.toString().trimEnd('0').trimEnd('.')
    // idx counts the divisions after the first, so a single division to kB leaves idx at 0.
    return "$number ${units[idx]}"
}

/*
 * Builds the usage and expiry summary for a subscription row. toUsage turns a ViewSubscription's
 * traffic counters and expiry time into a Measurement, or null when there is nothing to show.
 * UsageColumn renders that Measurement as right-aligned text with an optional meter. Callers pass
 * maxBytes so meters for different subscriptions are scaled against the largest total.
 * autoUpdateSummary phrases the refresh schedule separately.
 */
private val activeColor = StatusColors.colorHigh

internal fun ViewSubscription.toUsage(
    now: Long,
    maxBytes: Long
): Measurement? {
    // Negative counter sums are clamped to zero so usage text and percentages never go below zero.
    val used = (upload + download).coerceAtLeast(0L)
    // A total of zero or less counts as unknown, which leaves percent null, so no meter is drawn
    // and severity stays Normal.
    val total = total.takeIf { it > 0L }
    // The percentage is rounded and capped at 100. For example, 950 of 1000 bytes gives 95, which
    // is Warn, and 1200 of 1000 gives 100, which is Error. The cap also keeps the meter fill
    // fraction at or below 1.
    val percent = total?.let { ((used * 100.0) / it).roundToInt().coerceAtMost(100) }
    val severity = when {
        percent == null -> Severity.Normal
        percent >= 100 -> Severity.Error
        percent >= 90 -> Severity.Warn
        else -> Severity.Normal
    }
    val usageText = when {
        total != null ->
            Localizer.format(
                "proxies.usage",
                "used" to formatByteSize(used),
                "total" to formatByteSize(total),
                "left" to formatByteSize(total - used)
            )

        // Without a known total, usage is still reported if any bytes were used; otherwise the
        // usage text stays empty.
        used > 0L ->
            Localizer.format("proxies.usageNoTotal", "used" to formatByteSize(used))

        else -> ""
    }
    // An expire value of zero or less means no expiry date.
    val expiry = expire.takeIf { it > 0L }
    // isExpired is carried in the valid field, which UsageColumn reads to colour the expiry text
    // with the error colour.
    val isExpired = expiry != null && expiry < now
    val expiryText = expiry?.let {
        if (isExpired) {
            Localizer.format("proxies.expired", "date" to formatEpochDate(it))
        } else {
            Localizer.format(
                "proxies.expireAt",
                "date" to formatEpochDate(it),
                "left" to formatRelativeTime(now, it, bare = true)
            )
        }
    }

    // Returns null only when there is neither usage text nor expiry text.
    if (usageText.isEmpty() && expiryText == null) return null

    // The meter width is proportional to this subscription's total relative to maxBytes, up to 320
    // dp with a floor of 40. A 10 GB total against a 40 GB maximum gives 80 dp, and 1 GB gives 8,
    // which is raised to 40.
    val meterWidth = total?.let {
        if (maxBytes <= 0L) {
            320
        } else {
            max((minOf(it, maxBytes).toDouble() * 320.0 / maxBytes).roundToInt(), 40)
        }
    } ?: 320

    return Measurement(
        name = usageText,
        severity = severity,
        code = percent,
        valid = isExpired,
        score = meterWidth.dp,
        detail = expiryText
    )
}

/**
 * Short summary of a subscription's scheduled refresh: hourly, daily or
 * every N days. Returns null when no auto-update is configured or it is
 * disabled.
 */
internal fun autoUpdateSummary(subscription: ViewSubscription): String? {
    val auto = subscription.autoUpdate ?: return null
    if (!auto.enabled) return null
    if (auto.mode == "hours") {
        // A non-positive hour interval falls back to 6.
        val hours = auto.hours.takeIf { it > 0 } ?: 6
        return Localizer.format("proxies.autoHourly", "hours" to hours)
    }
    // The hour is zero-padded, so 3 becomes "03:00". A days value of 1 or less is phrased as
    // daily.
    val t = "${auto.hour.toString().padStart(2, '0')}:00"
    return if (auto.days > 1) {
        Localizer.format("proxies.autoEvery", "days" to auto.days, "time" to t)
    } else {
        Localizer.format("proxies.autoDaily", "time" to t)
    }
}

/**
 * Right-aligned usage block: usage and expiry text, with a usage meter
 * when a usage percentage is known.
 */
@Composable
internal fun UsageColumn(usage: Measurement) {
    val colors = AppTheme.colors
    val severityColor = when (usage.severity) {
        Severity.Warn -> activeColor
        Severity.Error -> errorColor
        Severity.Normal -> defaultIconColor
    }
    // IntrinsicSize.Max sizes the column to its widest child, so the meter's fillMaxWidth follows
    // the text width, capped by usage.score.
    Column(
        modifier = Modifier.width(IntrinsicSize.Max),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (usage.name.isNotEmpty()) {
                Text(
                    text = usage.name,
                    color = if (usage.severity == Severity.Normal) {
                        colors.ink.copy(alpha = 0.7f)
                    } else {
                        severityColor
                    },
                    fontSize = 12.sp
                )
            }
            usage.detail?.let {
                Text(
                    text = it,
                    color = if (usage.valid) errorColor else colors.ink.copy(alpha = 0.6f),
                    fontSize = 12.sp
                )
            }
        }
        usage.code?.let { code ->
            // Usage meter under the text: a faint track with a fill in the
            // severity colour, sized to the used percentage.
            Box(
                modifier = Modifier
                    .widthIn(max = usage.score)
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(AppTheme.pillShape)
                    .background(colors.ink.copy(alpha = 0.2f))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction = code.toFloat() / 100f)
                        .clip(AppTheme.pillShape)
                        .background(severityColor)
                )
            }
        }
    }
}

/*
 * Appends list cards for whichever section is selected, and holds small helpers for callbacks,
 * rounding, count labels and clearing a search. The shared expandedStates map is Compose snapshot
 * state, so reading it in composition ties recomposition to its changes.
 */
val expandedStates: SnapshotStateMap<String, Boolean> = androidx.compose.runtime.mutableStateMapOf()

private val statusColor = StatusColors.colorMid

private val alertColor = Color(0xFFFF5861)

/**
 * 按当前分区（"policies" / "groups" / 其余为订阅）把卡片追加到 LazyListScope。
 */
private fun LazyListScope.addCards(
    groups: List<String>,
    next: List<String>,
    subs: List<ViewSubscription>,
    section: String,
    scope: ProxiesUi,
    palette: WfColors,
) {
    when (section) {
        "policies" ->
            for (name in groups) addCards("c:$name", scope.buildGroupCard(name, true))
        "groups" ->
            for (name in next) addCards("c:$name", scope.buildGroupCard(name, false))
        else -> {
            if (subs.isEmpty()) {
                // An empty subscription list gets one fixed-key placeholder item instead of cards.
                item(key = "subs-empty") { EmptyProxiesText(palette).EmptyProxiesText(this) }
            } else {
                // This is reached only with a non-empty list, since maxOf throws on an empty one;
                // totals 10 and 40 give every card the max 40.
                val max = subs.maxOf { it.total }
                for (sub in subs) addCards("sub:${sub.id}", scope.subscriptionCard(sub, max))
            }
        }
    }
}

/**
 * Empty-state line of the subscriptions tab; RouterProxyLambdas hands it out as a content slot.
 */
@Composable
fun showEmpty() = EmptyProxiesText(AppTheme.colors).run { Text(Localizer.translate("proxies.subsEmpty"), color = AppTheme.colors.ink3, fontSize = 13.sp) }

private fun invokeSafely(action: (() -> Unit)?) {
    action?.invoke()
}

private fun invokeIfPresent(cb: (() -> Unit)?) {
    cb?.invoke()
}

/**
 * NaN throws; 2.5 rounds to 3.
 */
private fun roundValue(value: Double): Long = value.roundToLong()

private fun formatCountLabel(sing: String, plu: String, count: Long): String {
    // A count of 0 or 1 takes the singular text untouched; 3 formats the plural with n=3.
    return if (count <= 1L) {
        Localizer.translate(sing)
    } else {
        Localizer.format(plu, "n" to count)
    }
}

private fun clearSearch(name: MutableState<String?>) {
    name.value = null
}
