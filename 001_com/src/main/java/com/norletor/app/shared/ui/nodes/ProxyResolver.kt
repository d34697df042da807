/*
 * Answers questions about one client bundle's proxy graph by building lookup tables once from the
 * bundle view, the kernel overrides and the balancer activity, then walking outbounds through
 * `selectedChild`. Selection queries such as `selectionChain`, `finalTarget`, `priority`,
 * `resolveChain` and `resolveLeaf` all build on that one step. Display helpers map tags to lanes,
 * groups or policies for names, icons and type labels. Test planning runs `resolveTargets` →
 * `collectEndpoints` → `expandEndpoints` → `collectLeafEndpoints`, turning groups into concrete
 * nodes with a URL and an expected status. All state is fixed at construction, so callers need no
 * particular call order.
 */
package com.norletor.app.shared.ui.nodes

import com.norletor.app.shared.kernel.KernelConnection
import com.norletor.app.shared.kernel.KernelProxy
import com.norletor.app.shared.model.BundleSettingsReader
import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.model.OutboundView
import com.norletor.app.shared.model.ShareLinkParser
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.strings.Localizer

/** Локальный индекс одного bundle: выбор в группах, цепочки, подписи и цели тестов. */
class ProxyResolver(
    val bundle: ClientBundle,
    private val overrides: Map<String, KernelProxy>,
    connections: List<KernelConnection> = emptyList(),
    recentConnections: List<KernelConnection> = emptyList(),
    private val selectorChooser: (String) -> String?,
) {
    /**
     * Computed once from the connection lists given at construction, so balance activity does not
     * change for the life of this resolver.
     */
    private val balancers = buildBalanceActivities(bundle, overrides, connections, recentConnections)
    private val view = bundle.view
    private val groupsByTag = view.groups.associateBy { it.tag }
    private val policiesByTag = view.policies.associateBy { it.tag }
    /**
     * When a node is listed by several subscriptions, the first subscription in view order keeps
     * it and later ones are ignored.
     */
    private val subscriptionByNode: Map<String, ViewSubscription> = buildMap {
        for (sub in view.subscriptions) for (node in sub.nodes) if (node !in this) put(node, sub)
    }
    /**
     * Subscription id mapped to its position in view.subscriptions, which `groupBySubscription`
     * uses for ordering; with duplicate ids the last position wins.
     */
    private val subscriptionIndex = view.subscriptions.withIndex().associate { (i, sub) -> sub.id to i }

    /**
     * Maps a failover tag to its (group tag, lane index); explicit lane refs are put
     * unconditionally, and the fallback pass over lane-less failover groups only fills tags not
     * yet mapped; it calls `membersOf`, which reads groupsByTag, so that field must stay declared
     * above.
     */
    private val laneByRef: Map<String, Pair<String, Int>> = buildMap {
        for (group in view.groups) {
            group.lanes.forEachIndexed { i, lane -> lane.ref?.takeIf { isFailoverTag(it) }?.let { put(it, group.tag to i) } }
        }
        for (group in view.groups) {
            if (group.type != "failover" || group.lanes.isNotEmpty()) continue
            membersOf(group.tag).forEachIndexed { i, member -> if (isFailoverTag(member) && member !in this) put(member, group.tag to i) }
        }
    }
    /**
     * Lane id mapped to (group tag, lane index); empty ids are skipped and the first group
     * declaring an id keeps it; only `findLaneByTag` reads it, for failover tags missing from
     * laneByRef.
     */
    private val laneById: Map<String, Pair<String, Int>> = buildMap {
        for (group in view.groups) group.lanes.forEachIndexed { i, lane -> if (lane.id.isNotEmpty() && lane.id !in this) put(lane.id, group.tag to i) }
    }
    private val policyTags = bundle.policyTags().toSet()

    // ── типы и структура ──

    fun outbound(tag: String): OutboundView? = bundle.outbound(tag)
    /**
     * The "__fo:" prefix is the sole test for a failover tag across this class.
     */
    fun isFailoverTag(tag: String) = tag.startsWith("__fo:")
    fun isPolicyTag(tag: String) = tag in policyTags
    /**
     * True only for outbound types that pick among members; unknown tags give false.
     */
    fun isSelectorLike(tag: String) = when (outbound(tag)?.type) { "selector", "urltest", "loadbalance" -> true; else -> false }
    fun isFailoverGroup(tag: String) = groupsByTag[tag]?.type == "failover"
    /** Тег встроенного типа или из view.builtins. */
    private fun isBuiltinTag(tag: String) = outbound(tag)?.type in BUILTIN_TYPES || tag in view.builtins

    /** Обычный selector без failover — manual-выбор пользователя. */
    fun isPlainSelector(tag: String) = outbound(tag)?.type == "selector" && !isFailoverGroup(tag)

    /**
     * Returns the one child `tag` currently routes to; urltest relies only on the runtime `now`,
     * failover pools fall back to default then the first member, and plain selectors prefer the
     * chooser only when its answer is a member; every other type returns null, which ends chain
     * walks.
     */
    fun selectedChild(tag: String): String? {
        val out = outbound(tag) ?: return null
        return when (out.type) {
            "urltest" -> overrides[tag]?.now
            "selector" -> when {
                // failover-пул: now из рантайма, затем default, затем первый участник
                isFailoverGroup(tag) -> overrides[tag]?.now ?: out.default ?: out.members.firstOrNull()
                // выбор канала маршрутизации, если он среди участников; иначе now, default, первый участник
                else -> selectorChooser(tag)?.takeIf { it in out.members } ?: overrides[tag]?.now ?: out.default ?: out.members.firstOrNull()
            }
            "loadbalance" -> balancers[tag]?.node
            else -> null
        }
    }

    /** Активен ли [child] в [tag]: loadbalance даёт список нод, остальные типы — одного выбранного ребёнка. */
    fun isSelectedFor(tag: String, child: String): Boolean = when (outbound(tag)?.type) {
        "loadbalance" -> (balancers[tag]?.nodes ?: emptySet()).contains(child)
        else -> child == selectedChild(tag)
    }

    /** Подпись распределения трафика [tag]; null — нет активности и не loadbalance. */
    fun balanceLabel(tag: String): String? {
        // When `tag` has no activity of its own, the first balancer found along its selection
        // chain is used, so a selector pointing at a loadbalance shows that balancer's activity.
        val activity = balancers[tag] ?: selectionChain(tag).firstNotNullOfOrNull { balancers[it] }
        return when {
            activity?.recent == true -> Localizer.translate("proxies.balanceRecent")
            // With no activity, only a loadbalance gets the generic label; single-node activity
            // gives null; for example activity over 3 nodes falls to the format branch with count
            // 3.
            activity == null || activity.nodes.size <= 1 -> if (outbound(tag)?.type == "loadbalance" && activity == null) Localizer.translate("proxies.loadBalance") else null
            else -> Localizer.format("proxies.balanceActive", "count" to activity.nodes.size)
        }
    }

    /** Цепочка выбранных детей вниз до листа. */
    fun selectionChain(tag: String): List<String> {
        // The seen set is seeded with `tag`, so every tag appears at most once; if A selects B, B
        // selects C and C selects B, the chain is [B, C].
        var current = selectedChild(tag) ?: return emptyList()
        val chain = mutableListOf<String>()
        val seen = mutableSetOf(tag)
        while (seen.add(current)) {
            chain += current
            current = selectedChild(current) ?: break
        }
        return chain
    }

    /** Последний тег цепочки выбора, иначе сам tag. */
    fun finalTarget(tag: String) = selectionChain(tag).lastOrNull() ?: tag

    /** Приоритет: latency конечной ноды цепочки, иначе — собственный замер группы. */
    fun priority(tag: String): Int? {
        val target = finalTarget(tag)
        // The group's own delay is a fallback only when the chain leads elsewhere; if `target`
        // equals `tag` the first lookup already covered it.
        return overrides[target]?.delay ?: if (target != tag) overrides[tag]?.delay else null
    }

    /** Участники группы в порядке объявления конфига; для failover — без reject-слота. */
    fun membersOf(tag: String): List<String> {
        val members = outbound(tag)?.members ?: emptyList()
        // Failover pools drop both the "__fo:reject" slot and any member whose outbound type is
        // block.
        return if (isFailoverGroup(tag)) members.filterNot { it == "__fo:reject" || outbound(it)?.type == "block" } else members
    }

    /** Встроенные теги впереди, остальные — по latency (без замера — в конце). */
    fun sortByPriority(tags: List<String>): List<String> {
        // Builtins keep their input order; sortedWith is stable, so nodes with equal latency also
        // keep input order, and unmeasured nodes sort last via Int.MAX_VALUE.
        val (builtins, nodes) = tags.partition { isBuiltinTag(it) }
        val priorities = nodes.associateWith { priority(it) ?: Int.MAX_VALUE }
        return builtins + nodes.sortedWith(compareBy { priorities.getValue(it) })
    }

    /** Цепочка мульти-хопа: явный выбор из [chosen], иначе первый selector-подобный тег из selectionChain; failover-теги пропускаются. */
    fun resolveChain(tag: String, chosen: Map<String, String>): List<String> {
        // The result never includes `tag` itself and holds only selector-like, non-failover tags,
        // since leaves from selectionChain are filtered out.
        val chain = mutableListOf<String>()
        val seen = mutableSetOf(tag)
        var current = tag
        while (true) {
            // An explicit choice counts only if it is a real member of `current`; otherwise the
            // first group in the current selection chain is taken.
            val next = chosen[current]
                ?.takeIf { !isFailoverTag(it) && it in (outbound(current)?.members ?: emptyList()) && isSelectorLike(it) }
                ?: selectionChain(current).firstOrNull { isSelectorLike(it) && !isFailoverTag(it) }
                ?: break
            // A revisited tag ends the walk, so cyclic choices cannot loop forever.
            if (!seen.add(next)) break
            chain += next
            current = next
        }
        return chain
    }

    // ── отображение ──

    fun displayName(tag: String): String {
        // Lane-mapped tags show the lane's own name, or "primary"/"backup n" by index when the
        // lane name is empty.
        findLaneByTag(tag)?.let { (groupTag, index) ->
            groupsByTag[groupTag]?.lanes?.getOrNull(index)?.name?.takeIf { it.isNotEmpty() }?.let { return it }
            return failoverLabel(index)
        }
        // Failover tags with no matching lane fall back to a generic lane label before group and
        // policy names are tried.
        if (isFailoverTag(tag)) return Localizer.translate("proxies.failoverLane")
        return groupsByTag[tag]?.name?.takeIf { it.isNotBlank() }
            ?: policiesByTag[tag]?.name?.takeIf { it.isNotBlank() }
            ?: tag
    }

    fun iconFor(tag: String): NodeIcon {
        findLaneByTag(tag)?.let { (groupTag, index) ->
            val group = groupsByTag[groupTag]
            // Lane icon key falls back to the group icon key, then to an empty key.
            val key = group?.lanes?.getOrNull(index)?.icon?.takeIf { it.isNotEmpty() } ?: group?.icon.orEmpty()
            return view.icon(key)
        }
        groupsByTag[tag]?.let { return view.icon(it.icon) }
        policiesByTag[tag]?.let { return view.icon(it.icon) }
        // Builtin entries are used as icon keys; unknown tags get a default NodeIcon.
        return view.builtins[tag]?.let(view::icon) ?: NodeIcon()
    }

    /** Тип ноды: failover-группа, затем live-тип из ядра, затем тип из конфига. */
    fun typeLabel(tag: String): String {
        if (isFailoverGroup(tag)) return Localizer.translate("proxies.failover")
        // The live kernel type wins over the configured outbound type.
        overrides[tag]?.type?.let { return it }
        return ShareLinkParser.protocolDisplayName(outbound(tag)?.type ?: "")
    }

    /** Краткий тип транспорта с пометкой udp: "ss / udp". */
    fun transportLabel(tag: String): String {
        // For example an override type "Shadowsocks" with udp true gives "ss / udp"; empty
        // transport and no udp give an empty string.
        val transport = (overrides[tag]?.type ?: ShareLinkParser.protocolDisplayName(outbound(tag)?.type ?: ""))
            .lowercase().replace("shadowsocks", "ss").replace("hysteria", "hy").replace("wireguard", "wg")
        val udp = if (overrides[tag]?.udp == true) "udp" else null
        return listOfNotNull(transport.takeIf { it.isNotEmpty() }, udp).joinToString(" / ")
    }

    /** Интервал + tolerance urltest/failover для meta-строки группы. */
    fun testMeta(tag: String): String? {
        // The group type is checked first, so a failover group passes even though its outbound is
        // a selector.
        val type = groupsByTag[tag]?.type ?: outbound(tag)?.type
        if (type != "urltest" && type != "failover") return null
        val out = outbound(tag)
        val failover = BundleSettingsReader.findFailoverByTag(bundle, tag)
        // Interval precedence: failover setting, then the outbound's interval, then "300s".
        val rawInterval = BundleSettingsReader.readNonBlankString(failover, "interval") ?: out?.interval ?: "300s"
        // Only a number with a single m or s unit is localized, so "5m" becomes "5" plus the
        // minute word; other forms such as "1h" are shown raw.
        val interval = Regex("^(\\d+)([ms])$").find(rawInterval)?.let {
            "${it.groupValues[1]} ${Localizer.translate(if (it.groupValues[2] == "m") "proxies.unitMinute" else "proxies.unitSecond")}"
        } ?: rawInterval
        // A non-numeric failover tolerance falls through to the outbound value, then to 100.
        val tolerance = BundleSettingsReader.readNonBlankString(failover, "tolerance")?.toIntOrNull() ?: out?.tolerance ?: 100
        return Localizer.format("proxies.testMeta", "interval" to interval, "tolerance" to tolerance)
    }

    /**
     * URL precedence: failover testUrl, then the outbound's url, then the bundle-wide test
     * settings.
     */
    fun testUrl(tag: String): String =
        BundleSettingsReader.readNonBlankString(BundleSettingsReader.findFailoverByTag(bundle, tag), "testUrl")
            ?: outbound(tag)?.url
            ?: BundleSettingsReader.resolveTestSettings(bundle).url

    /** Ожидаемый код ответа теста для группы. */
    fun expectedStatus(tag: String): String =
        BundleSettingsReader.findFailoverByTag(bundle, tag)?.let { BundleSettingsReader.readNonBlankString(it, "expectedStatus") ?: "" }
            ?: outbound(tag).let { if (it?.type == "urltest" || it?.type == "loadbalance") it.expected else BundleSettingsReader.resolveTestSettings(bundle).expected }

    /** Конечная цель выбора: группа со своим тестом или лист; null — цикл или нет выбора. */
    fun resolveLeaf(tag: String): SelectedLatencyTarget? {
        // Walks selectors down to the tag that owns its own test; an unknown outbound counts as a
        // plain leaf, and an empty start tag returns null from the final line.
        var current = tag
        val seen = mutableSetOf<String>()
        while (current.isNotEmpty()) {
            if (!seen.add(current)) return null
            // Tags without an outbound are treated as leaves rather than failures.
            val out = outbound(current) ?: return SelectedLatencyTarget(isGroup = false, tag = current)
            // Failover groups stop the walk before the selector branch, because their outbound
            // type is also selector.
            if (isFailoverGroup(current)) return SelectedLatencyTarget(isGroup = true, tag = current)
            current = when (out.type) {
                "selector" -> selectedChild(current)?.takeIf { it != current } ?: return null
                "urltest", "smart", "fallback", "loadbalance" -> return SelectedLatencyTarget(isGroup = true, tag = current)
                else -> return SelectedLatencyTarget(isGroup = false, tag = current)
            }
        }
        return null
    }

    /** Лейны группы tag; без lanes во view — по лейну на участника (failover-ссылка раскрывается в свой пул). */
    fun membersFor(tag: String): List<ProxyLane> {
        // Explicit view lanes take precedence; without them each failover member becomes one lane.
        val group = groupsByTag[tag]
        val iconKey = group?.icon.orEmpty()
        val lanes = group?.lanes ?: emptyList()
        if (lanes.isNotEmpty()) return lanes.mapIndexed { i, lane ->
            val failoverRef = lane.ref?.takeIf { isFailoverTag(it) }
            ProxyLane(
                id = lane.id.ifEmpty { lane.ref ?: "lane-$i" },
                name = lane.name.ifEmpty { failoverLabel(i) },
                icon = view.icon(lane.icon.ifEmpty { iconKey }),
                ref = lane.ref,
                failoverRef = failoverRef,
                members = lane.valid,
                rejected = lane.members.filterNot { it in lane.valid },
                selected = if (failoverRef != null) selectedChild(failoverRef) else lane.ref,
                dispatcher = lane.mode == "selector",
            )
        }
        // Implicit lanes: a failover reference expands to the referenced outbound's members and
        // counts as a dispatcher if that outbound is a selector; any other member is a one-node
        // lane selecting itself.
        return membersOf(tag).mapIndexed { i, member ->
            val failoverRef = member.takeIf { isFailoverTag(it) }
            val out = failoverRef?.let(::outbound)
            ProxyLane(
                id = member,
                name = failoverLabel(i),
                icon = view.icon(iconKey),
                ref = member,
                failoverRef = failoverRef,
                members = out?.members ?: listOf(member),
                rejected = emptyList(),
                selected = if (failoverRef != null) selectedChild(failoverRef) else member,
                dispatcher = out?.type == "selector",
            )
        }
    }

    /** Лейн, содержащий текущий выбор tag, иначе первый лейн с выбором. */
    fun findMember(tag: String, lanes: List<ProxyLane>): ProxyLane? {
        // Prefers the lane whose selection equals the current child of `tag`, then any lane with a
        // selection, else null.
        val selected = selectedChild(tag)
        return lanes.firstOrNull { it.selected != null && it.selected == selected } ?: lanes.firstOrNull { it.selected != null }
    }

    /**
     * Index 0 is the primary; for example index 2 gives the backup label with n = 2.
     */
    private fun failoverLabel(index: Int) =
        if (index == 0) Localizer.translate("proxies.failoverPrimary") else Localizer.format("proxies.failoverBackup", "n" to index)

    /**
     * Failover tags missing from laneByRef are matched by lane id: the text after the last ':'
     * with trailing '~' trimmed, so "__fo:abc~" looks up "abc".
     */
    private fun findLaneByTag(tag: String): Pair<String, Int>? = laneByRef[tag]
        ?: if (isFailoverTag(tag)) laneById[tag.substringAfterLast(':').trimEnd('~')] else null

    /** Группирует ноды по подпискам; ноды без подписки — одной записью с пустым id. */
    fun groupBySubscription(tags: List<String>): List<ProxyEntry> {
        // Nodes without a subscription, or unknown to the view, share the "" bucket.
        val buckets = LinkedHashMap<String, MutableList<String>>()  // groupingBy-аналог: ключ → накапливаемый список
        for (tag in tags) buckets.getOrPut(subscriptionByNode[tag]?.id.orEmpty()) { mutableListOf() }.add(tag)
        // порядок view.subscriptions; без подписки — первой, неизвестные — в конце
        return buckets.keys.sortedBy { if (it.isEmpty()) -1 else subscriptionIndex[it] ?: Int.MAX_VALUE }.map { id ->
            val subscription = view.subscriptions.firstOrNull { it.id == id }
            // A blank subscription name falls back to its id; the "" bucket gets an empty name.
            ProxyEntry(
                id = id,
                subscriptionName = subscription?.let { it.name.ifBlank { it.id } }.orEmpty(),
                nodes = buckets.getValue(id),
            )
        }
    }

    // ── тесты ──

    /** Раскрывает теги в конечные узлы для теста; urltest-группы собираются отдельным списком. */
    fun resolveTargets(tags: List<String>): GroupTestPlan {
        // The visited set is shared across all input tags, so a group reachable from several
        // inputs is expanded once.
        val targets = mutableListOf<TestTarget>()
        val linkedChannels = mutableListOf<String>()
        val visited = mutableSetOf<String>()
        for (tag in tags) collectEndpoints(visited, targets, linkedChannels, tag)
        // distinct is still needed because each expandEndpoints call uses a fresh visited set and
        // can repeat leaves.
        return GroupTestPlan(targets.distinct(), linkedChannels.distinct())
    }

    /** Конечные узлы под тегом для теста с [url] и [expected]. */
    fun expandEndpoints(tag: String, url: String, expected: String = ""): List<TestTarget> {
        val targets = mutableListOf<TestTarget>()
        // A fresh visited set per call, so separate expansions do not suppress each other.
        collectLeafEndpoints(mutableSetOf(), targets, tag, url, expected)
        return targets
    }

    /** Достижимые через selector/urltest/loadbalance участников группы теги. */
    fun reachableTags(tag: String): List<String> {
        val out = mutableListOf<String>()
        // Seeding visited with `tag` keeps the root out of the result; output is in depth-first
        // order.
        collectReachable(mutableSetOf(tag), out, tag)
        return out
    }

    private fun collectReachable(visited: MutableSet<String>, out: MutableList<String>, tag: String) {
        for (child in outbound(tag)?.members ?: emptyList()) {
            // Only selector-like children are listed and recursed; plain nodes are never included.
            if (isSelectorLike(child) && visited.add(child)) { out.add(child); collectReachable(visited, out, child) }
        }
    }

    private fun collectEndpoints(
        visited: MutableSet<String>,
        targets: MutableList<TestTarget>,
        linkedChannels: MutableList<String>,
        tag: String,
    ) {
        if (!visited.add(tag)) return
        // URL and expected status are resolved for this group and passed to its leaves, unless a
        // loadbalance below substitutes its own.
        val url = testUrl(tag)
        val expected = expectedStatus(tag)
        when {
            // failover: ссылки на failover-лейны раскрываются рекурсивно, остальные лейны — по выбранной ноде с URL и кодом группы.
            isFailoverGroup(tag) -> membersFor(tag).forEach { lane ->
                lane.failoverRef?.let { collectEndpoints(visited, targets, linkedChannels, it) }
                    ?: lane.selected?.let { targets.addAll(expandEndpoints(it, url, expected)) }
            }
            // policy-selector: тестируется только текущая цепочка выбора.
            isPolicyTag(tag) && outbound(tag)?.type == "selector" -> {
                // A selector with no resolvable leaf because of a cycle or no selection
                // contributes nothing.
                val leaf = resolveLeaf(tag) ?: return
                // A group leaf is recursed as its own test plan with its own URL; a plain leaf is
                // tested with this selector's settings.
                if (leaf.isGroup) collectEndpoints(visited, targets, linkedChannels, leaf.tag) else targets.addAll(expandEndpoints(leaf.tag, url, expected))
            }
            else -> {
                // Every member is expanded, not just the selected one.
                membersOf(tag).forEach { targets.addAll(expandEndpoints(it, url, expected)) }
                // urltest-группа дополнительно попадает в список связанных каналов.
                if (outbound(tag)?.type == "urltest") linkedChannels.add(tag)
            }
        }
    }

    private fun collectLeafEndpoints(
        visited: MutableSet<String>,
        targets: MutableList<TestTarget>,
        tag: String,
        url: String,
        expected: String,
    ) {
        // Cycles and tags without an outbound end the walk silently.
        if (!visited.add(tag)) return
        val out = outbound(tag) ?: return
        when (out.type) {
            "direct" -> { targets.add(TestTarget(tag, BundleSettingsReader.resolveTestSettings(bundle).directUrl)); return }
            "block" -> { return }                   // reject-слот: тестировать нечего
            "loadbalance" -> { out.members.forEach { collectLeafEndpoints(visited, targets, it, out.url ?: url, out.expected) }; return }
            "urltest", "selector" -> Unit           // идём по текущему выбору до реального узла
            else -> { targets.add(TestTarget(tag, url, expected)); return }
        }
        // Selector and urltest follow only their current choice; a urltest with no runtime `now`
        // yields no targets.
        selectedChild(tag)?.let { collectLeafEndpoints(visited, targets, it, url, expected) }
    }

    companion object {
        /**
         * Group types count as builtin too, so sortByPriority places selectors, urltests and
         * loadbalances ahead of measured nodes.
         */
        private val BUILTIN_TYPES = setOf("selector", "urltest", "loadbalance", "direct", "block", "dns")
    }

}
