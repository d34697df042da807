/*
 * Keeps the app's persisted state as one AppData value, published through a StateFlow and
 * rewritten to app.json in the key-value store on every change. All mutations go through
 * updateState, which runs under a Synchronizer, applies a transform to the current value, swaps
 * the per-profile settings snapshots when the active profile changes, persists, pushes the locale
 * to Localizer and then publishes. Router profiles keep their bundles in separate files with
 * in-memory caches, where a local bundle overrides the shared one; share profiles keep their nodes
 * inline. Read helpers take an AppData snapshot, defaulting to the current state, and derive
 * selections, node labels and region groups, ending in the JSON tunnel config that buildShareLink
 * returns.
 */
package com.norletor.app.shared.store

import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.model.AppShareCode
import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.model.PhoneSubscriptions
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.ProfileSync
import com.norletor.app.shared.model.RegionCatalog
import com.norletor.app.shared.model.RegionDns
import com.norletor.app.shared.model.RegionGroup
import com.norletor.app.shared.model.RegionRule
import com.norletor.app.shared.model.RouterBackground
import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.model.RouterNodeMeta
import com.norletor.app.shared.model.RouterRegions
import com.norletor.app.shared.model.ServerCard
import com.norletor.app.shared.model.ShareLinkParser
import com.norletor.app.shared.model.ShareNode
import com.norletor.app.shared.model.TestSettings
import com.norletor.app.shared.model.UserRule
import com.norletor.app.shared.model.ViewTestSite
import com.norletor.app.shared.model.localizedCountryName
import com.norletor.app.shared.platform.KeyValueStore
import com.norletor.app.shared.platform.Synchronizer
import com.norletor.app.shared.platform.currentMillis

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import kotlin.text.Regex

// Multi-profile app store. Every update runs under the lock, moves the per-profile settings
// between profiles when the active one changes, and persists app.json.
class AppDataStore(private val store: KeyValueStore) {

    /**
     * Guards every state write and every bundle cache access. Calls nest, for example saveBundle
     * into updateState and getBundle into getSharedBundle, so the same caller enters it again
     * while already holding it.
     */
    private val queue = Synchronizer()
    /**
     * Loaded once at construction. loadAppData only touches store, which is a constructor
     * parameter and is already set at this point.
     */
    private val mutableState = MutableStateFlow(loadAppData())
    val state: StateFlow<AppData> = mutableState
    /**
     * Decoded shared bundles by profile id. An entry is only added on a successful read, so a
     * missing or undecodable file is read again on the next call.
     */
    private val bundleCache = mutableMapOf<String, ClientBundle>()
    /**
     * Local bundles by profile id. Null is cached too, so containsKey tells "known to be absent"
     * apart from "not read yet".
     */
    private val localBundleCache = mutableMapOf<String, ClientBundle?>()

    init {
        // Seed the localization store from the persisted/default locale.
        Localizer.setCurrentLanguage(mutableState.value.locale)
    }

    /**
     * A missing or undecodable app.json falls back to AppData() defaults rather than failing
     * construction.
     */
    private fun loadAppData(): AppData {
        val loaded = store.getString("app.json")
            ?.let { runCatching { JsonCodec.json().decodeFromString(AppData.serializer(), it) }.getOrNull() }
            ?: AppData()
        // Router profiles keep no nodes of their own.
        val cleaned = if (loaded.profiles.none { it.kind == "router" && it.nodes.isNotEmpty() }) loaded
        else loaded.copy(profiles = loaded.profiles.map { if (it.kind == "router") it.copy(nodes = emptyList(), activeNode = null) else it })
        // A package listed in both app lists is kept only in the list of the current mode.
        // Example: include [a, b], exclude [b, c], mode "include" gives exclude [c].
        val overlap = cleaned.appsInclude.intersect(cleaned.appsExclude.toSet())
        val data = when {
            overlap.isEmpty() -> cleaned
            cleaned.appsMode == "include" -> cleaned.copy(appsExclude = cleaned.appsExclude - overlap)
            else -> cleaned.copy(appsInclude = cleaned.appsInclude - overlap)
        }
        // Backfills a settings snapshot for every profile that lacks one from the global fields.
        // The active profile's snapshot is always overwritten, because the global fields are what
        // the active profile is currently using.
        val profiles = (data.profileSettings ?: emptyMap()).toMutableMap()
        for (p in data.profiles) {
            if (p.id !in profiles) profiles[p.id] = toProfileSettings(data)
        }
        // Uses the same fallback as getActiveProfile: the first profile when the stored id matches
        // none.
        val active = data.profiles.firstOrNull { it.id == data.activeProfileId } ?: data.profiles.firstOrNull()
        if (active != null) profiles[active.id] = toProfileSettings(data)
        return data.copy(profileSettings = profiles)
    }

    /**
     * Transforms run one at a time under the lock; update receives the current value and returns
     * the next one, and may itself call other locked methods.
     */
    private fun updateState(update: (AppData) -> AppData) = queue.runSynchronized {
        val current = mutableState.value
        val next = update(current)
        // Before persisting, store the old active profile's settings and load the new active
        // profile's stored settings back into the global fields.
        val activeOld = getActiveProfile(current)?.id
        // Both ids are resolved with getActiveProfile's fallback, so a stale activeProfileId
        // counts as the first profile.
        val activeNew = getActiveProfile(next)?.id
        val profiles = (current.profileSettings ?: emptyMap()).toMutableMap()
        // The old active profile's snapshot is taken from current, the state before this update,
        // so its settings are saved before any switch replaces the global fields.
        activeOld?.let { profiles[it] = toProfileSettings(current) }
        for (p in next.profiles) {
            // A new profile inherits the current global settings only when no profile existed
            // before, so settings chosen before the first import stay in place. Otherwise it
            // starts from ProfileSettings defaults.
            if (p.id !in profiles) {
                profiles[p.id] = if (current.profiles.isEmpty()) {
                    toProfileSettings(current)
                } else {
                    ProfileSettings()
                }
            }
        }
        // When the active profile is unchanged, its snapshot is refreshed from next so the edit
        // just made is kept. When it changed, next's global fields are replaced by the target
        // profile's stored settings.
        val resolved = if (activeOld == activeNew) {
            activeNew?.let { profiles[it] = toProfileSettings(next) }
            next
        } else {
            // When no profile remains, activeNew is null, nothing is found and the defaults are
            // applied.
            val target = profiles[activeNew] ?: ProfileSettings()
            target.applyTo(next)
        }
        // Snapshots of profiles that no longer exist are dropped before saving.
        val saved = resolved.copy(
            profileSettings = profiles.filterKeys { k -> next.profiles.any { it.id == k } },
        )
        // Persisted before publishing, and the locale is pushed to Localizer before observers see
        // the new state, so their translations match it.
        store.putString("app.json", JsonCodec.json().encodeToString(AppData.serializer(), saved))
        Localizer.setCurrentLanguage(saved.locale)
        mutableState.value = saved
    }

    // File name of the router-fetched bundle of a profile (separate file from app.json).
    private fun bundleFileName(profileId: String) = "bundle-$profileId.json"

    // Server-fetched bundle only, ignoring the locally stored one.
    fun getSharedBundle(profileId: String): ClientBundle? = queue.runSynchronized {
        // A cache hit returns without reading the store.
        bundleCache[profileId]?.let { return@runSynchronized it }
        val text = store.getString(bundleFileName(profileId)) ?: return@runSynchronized null
        // An undecodable file yields null and is not cached.
        val bundle = runCatching{JsonCodec.json().decodeFromString(ClientBundle.serializer(), text)}.getOrNull() ?: return@runSynchronized null
        bundleCache[profileId] = bundle
        bundle
    }

    /**
     * The local override wins whenever one is stored; otherwise the shared bundle is used.
     */
    fun getBundle(profileId: String): ClientBundle? = queue.runSynchronized {
        loadLocalBundle(profileId) ?: getSharedBundle(profileId)
    }

    /**
     * No-op when no shared bundle is stored. Only the shared file and its cache are rewritten;
     * getBundle still returns a stored local bundle first.
     */
    fun setFailover(profileId: String, value: JsonArray) = queue.runSynchronized {
        val bundle=getSharedBundle(profileId)
        if (bundle==null) return@runSynchronized
        val t= bundle.copy(failover=value)
        store.putString(bundleFileName(profileId), JsonCodec.json().encodeToString(ClientBundle.serializer(), t))
        bundleCache[profileId] = t
    }

    // Locally stored bundle of a profile; it takes precedence over the server-fetched one.
    private fun localBundleFileName(profileId: String) = "bundle-$profileId.local.json"

    /**
     * Holds no lock of its own; it is reached through getBundle and removeProfile, which already
     * hold the queue.
     */
    private fun loadLocalBundle(profileId: String): ClientBundle? {
        if (localBundleCache.containsKey(profileId)) return localBundleCache[profileId]
        val text = store.getString(localBundleFileName(profileId))
        val bundle = text?.let { runCatching { JsonCodec.json().decodeFromString(ClientBundle.serializer(), it)}.getOrNull() }
        localBundleCache[profileId] = bundle
        return bundle
    }

    /**
     * Passing null deletes the file and caches null, so later reads skip the store entirely.
     */
    fun saveLocalBundle(profileId: String, bundle: ClientBundle?) = queue.runSynchronized {
        if (bundle == null) store.remove(localBundleFileName(profileId))
        else store.putString(localBundleFileName(profileId), JsonCodec.json().encodeToString(ClientBundle.serializer(), bundle))
        localBundleCache[profileId] = bundle
    }

    // Subscription data of a profile, stored in its own file.
    private fun phoneSubsFileName(profileId: String) = "phone-subs-$profileId.json"

    /**
     * Not locked and not cached. A missing or undecodable file returns an empty
     * PhoneSubscriptions.
     */
    fun getPhoneSubscriptions(profileId: String): PhoneSubscriptions {
        val text = store.getString(phoneSubsFileName(profileId)) ?: return PhoneSubscriptions()
        return runCatching { JsonCodec.json().decodeFromString(PhoneSubscriptions.serializer(), text) }.getOrNull()
            ?: PhoneSubscriptions()
    }

    fun savePhoneSubscriptions(profileId: String, value: PhoneSubscriptions) {
        store.putString(phoneSubsFileName(profileId), JsonCodec.json().encodeToString(PhoneSubscriptions.serializer(), value))
    }

    /**
     * Creates or updates the router profile for bundle.router.id and returns that profile's id.
     */
    fun saveBundle(
        bundle: ClientBundle,
        sync: ProfileSync?,
        lan: RouterInfo? = null,
        activate: Boolean = true,
    ):String{
        // Assigned inside the update lambda and read after the lock is released.
        var id=""
        queue.runSynchronized {
            // The "document" entry of the content filter, the rule-set data and the background
            // data are stripped, so the stored bundle keeps none of those payloads.
            val contentFilter = bundle.contentFilter?.filterKeys { it != "document" }?.let { JsonObject(it) }
            val copiedBundle = bundle.copy(
                ruleSets = bundle.ruleSets.map { it.copy(data = null) },
                view = bundle.view.copy(background = bundle.view.background?.copy(data = null)),
                contentFilter = contentFilter,
            )
            updateState { s ->
                val existing = s.profiles.firstOrNull { it.kind == "router" && it.router?.id == bundle.router.id }
                id = existing?.id ?: newProfileId()
                // Host precedence: a non-empty lan argument, then the existing profile's non-empty
                // lan, then the bundle's own lan.
                val host = lan?.lan?.takeIf { it.isNotEmpty() }
                    ?: existing?.router?.lan?.takeIf { it.isNotEmpty() }
                    ?: bundle.router.lan
                // The public address comes from the argument, then the existing profile, else an
                // empty string.
                val pub = lan?.pub?.takeIf { it.isNotEmpty() } ?: existing?.router?.pub.orEmpty()
                val newSelections = buildSelections(copiedBundle)
                // For a new profile the stored selections are empty, so a bundle with any
                // resolvable selector counts as changed.
                val selectionsChanged = s.selections[id].orEmpty() != newSelections
                // The version is bumped only when the default selections differ. Example: existing
                // 3 and changed gives 4, which then appears in buildFullConfig's cacheId.
                val version = (existing?.selectionVersion ?: 0L) + (if (selectionsChanged) 1 else 0)
                val profile = Profile(
                    id = id, kind = "router", name = bundle.router.name.ifBlank { "Open-Box" },
                    router = RouterInfo(id = bundle.router.id, name = bundle.router.name, lan = host, panelPort = bundle.router.panelPort, pub = pub),
                    createdAt = existing?.createdAt ?: currentMillis(), sync = sync ?: existing?.sync,
                    fingerprint = bundle.fingerprint, syncedAt = currentMillis(), selectionVersion = version,
                )
                val profiles = if (existing == null) s.profiles + profile
                else s.profiles.map { if (it.id == id) profile else it }
                // Replaces this profile's selections with the bundle defaults, dropping earlier
                // choices.
                val selections = s.selections + (id to newSelections)
                // The bundle file is written inside the transform, before app.json is persisted.
                store.putString(bundleFileName(id), JsonCodec.json().encodeToString(ClientBundle.serializer(), copiedBundle))
                bundleCache[id] = copiedBundle
                // Clears any local override so the freshly fetched bundle is the one getBundle
                // returns.
                saveLocalBundle(id, null)
                // With activate false, the active profile stays as it was.
                s.copy(profiles = profiles, activeProfileId = if (activate) id else s.activeProfileId, selections = selections)
            }
        }
        return id
    }

    /**
     * Union of the rule-set tags from every router profile's bundle and from the region rules of
     * all routers; the sets merge duplicates.
     */
    fun collectRuleTags(st: AppData = mutableState.value): Set<String> {
        return st.profiles.filter { it.kind == "router" }
            .flatMap { getBundle(it.id)?.ruleSets.orEmpty().map { remoteRuleSet -> remoteRuleSet.tag } }.toSet() +
            st.routerRegions.values.flatMap{ regions ->
                regions.groups.flatMap{ group ->
                    group.rules.flatMap{rule ->
                        JsonCodec.ruleSetsOf(rule).map { regionRuleSet -> regionRuleSet.tag } }}}
    }

    /**
     * Reads the state outside the lock. Nothing is written when the profile is missing or already
     * holds the value.
     */
    fun setProfileUnpaired(id: String, value: Boolean) {
        val profile = mutableState.value.profiles.firstOrNull { it.id == id } ?: return
        if (profile.unpaired == value) return
        updateState { it.copy(profiles = it.profiles.map { p -> if (p.id == id) p.copy(unpaired = value) else p }) }
    }

    /**
     * For each selector outbound that is not a failover group: its default when that is among
     * members, else the first member. Outbounds with no members are dropped.
     * Example: members [a, b], default c gives a.
     */
    private fun buildSelections(bundle: ClientBundle): Map<String, String> {
        val failover = bundle.view.groups.filter { it.type == "failover" }.map { it.tag }.toSet()
        return bundle.selectorTags().mapNotNull { bundle.outbound(it) }
            .filterNot { it.tag in failover }
            .mapNotNull { outbound -> (outbound.default?.takeIf { outbound.members.contains(it) } ?: outbound.members.firstOrNull())?.let { outbound.tag to it } }
            .toMap()
    }

    /**
     * Compares the stored selections with the defaults the bundle would produce, so a user's own
     * choices also count as a difference.
     */
    fun hasSelectionChanged(profileId: String, bundle: ClientBundle): Boolean {
        return mutableState.value.selections[profileId].orEmpty() != buildSelections(bundle)
    }

    /**
     * Precedence: the stored choice if it is still a member, then the default if it is a member,
     * then the first member only for type "selector". Example: stored x, members [a, b],
     * no default, type selector gives a.
     */
    fun resolveSelection(profileId: String, selectorTag: String, st: AppData = mutableState.value): String? {
        val bndl = getBundle(profileId)
        val selector=bndl?.outbound(selectorTag) ?: return null
        st.selections[profileId]?.get(selectorTag)?.takeIf { it in selector.members }?.let { return it }
        return selector.default?.takeIf { it in selector.members }
            ?: selector.members.firstOrNull().takeIf { selector.type == "selector" }
    }

    /**
     * The value is not validated here; resolveSelection ignores stored values that are not
     * members.
     */
    fun setSelection(profileId: String, selectorTag: String, value: String) {
        updateState{s ->
            val selection = s.selections[profileId].orEmpty() + (selectorTag to value)
            s.copy(selections = s.selections + (profileId to selection))
        }
    }

    /**
     * Optional hook used by buildFullConfig with the bundle source and the resolved selections;
     * while it is null, no "entry" is written.
     */
    var entryTransform: ((JsonObject, Map<String, String>) -> JsonObject?)?=null

    /**
     * Selectors that resolve to null are left out of the map.
     */
    fun resolveSelections(profileId: String, st: AppData = mutableState.value): Map<String, String> {
        val bundle = getBundle(profileId) ?: return emptyMap()
        return bundle.selectorTags().mapNotNull { selectorTag ->
            val value = resolveSelection(profileId, selectorTag, st)
            value?.let { selectorTag to it }
        }.toMap()
    }

    /**
     * A flag is on when its selector resolves to anything other than the bundle's direct tag, and
     * falls back to flag.on when the selector does not resolve. Example: a selector resolving to
     * directTag gives false.
     */
    fun getFlags(profileId: String, st: AppData = mutableState.value): List<Pair<String, Boolean>> {
        val bundle = getBundle(profileId) ?: return emptyList()
        return bundle.flags.map { flag->
            flag.tag to (resolveSelection(profileId, flag.selector, st)
                ?.let{it!=bundle.directTag}
                ?:flag.on
            )
        }
    }

    /**
     * Null only when there are no profiles at all.
     */
    fun getActiveProfile(st: AppData = mutableState.value): Profile? =
        st.profiles.firstOrNull { it.id == st.activeProfileId } ?: st.profiles.firstOrNull()

    /**
     * Uses the active profile's router regions when they hold groups; otherwise, or for a profile
     * without a router, the default catalog.
     */
    fun getRegionCatalog(st: AppData = mutableState.value): RegionCatalog {
        val router = getActiveProfile(st)?.router ?: return JsonCodec.defaultRegionCatalog()
        val groups = st.routerRegions[router.id]?.groups.orEmpty()
        return if (groups.isEmpty()) JsonCodec.defaultRegionCatalog() else RegionCatalog(groups = groups)
    }

    /**
     * Precedence: the stored group id, then the group flagged default, then the first group. The
     * catalog is expected to hold at least one group, since first() throws on an empty list.
     */
    fun getRegionGroup(st: AppData): RegionGroup {
        val groups = getRegionCatalog(st).groups
        return groups.firstOrNull { it.id == st.regionGroupId }
            ?: groups.firstOrNull { it.default }
            ?: groups.first()
    }

    /** Nodes in the router's node order; the stored order when the router lists no nodes. */
    fun sortNodes(profile: Profile, st: AppData): List<ShareNode> {
        // With fewer than two nodes there is nothing to order.
        if (profile.nodes.size < 2) return profile.nodes
        val routerNodes = getRouterNodes(profile, st)
        if (routerNodes.isEmpty()) return profile.nodes
        // Only the first position of a repeated id or name is kept.
        val idIndex = mutableMapOf<String, Int>()
        val nameIndex = mutableMapOf<String, Int>()
        routerNodes.forEachIndexed { i, node ->
            if (node.id.isNotEmpty() && idIndex[node.id] == null) idIndex[node.id] = i
            if (node.name.isNotEmpty() && nameIndex[node.name] == null) nameIndex[node.name] = i
        }
        // Key: the router position by sid, else by tag matched to a name, else Int.MAX_VALUE. The
        // sort is stable, so unmatched nodes go last in their stored order. Example: router [B,
        // A], stored [A, C, B] gives B, A, C.
        return profile.nodes.sortedWith(compareBy<ShareNode> { node ->
            (if (node.sid.isNotEmpty()) idIndex[node.sid] else null) ?: nameIndex[node.tag] ?: Int.MAX_VALUE
        })
    }

    /**
     * Finds the stored node matching the router's first listed node. A node with a sid is compared
     * by sid only, otherwise by tag against a non-empty name. Returns null with fewer than two
     * nodes.
     */
    fun findNodeByMeta(profile: Profile, st: AppData): ShareNode? {
        if (profile.nodes.size < 2) return null
        val meta = getRouterNodes(profile, st).firstOrNull()
        return meta?.let{node-> profile.nodes.firstOrNull {f->if(f.sid.isNotEmpty())f.sid==node.id else !node.name.isEmpty()&&f.tag==node.name}}
    }

    fun getNodeIcon(profile: Profile, node: ShareNode, st: AppData): NodeIcon {
        val list: List<RouterNodeMeta> = getRouterNodes(profile, st)
        // getOrNull turns the -1 of an unmatched node into null, so the node's own icon is used.
        return list.getOrNull(indexOfNodeMeta(node, list)).let { s ->
            if (s != null) NodeIcon(s.icon, s.iconSvg) else NodeIcon(node.icon)
        }
    }

    /**
     * Empty when the profile has no router or no regions are cached for it.
     */
    private fun getRouterNodes(profile: Profile, st: AppData): List<RouterNodeMeta> = (profile.router
        ?.let { st.routerRegions[it.id]?.nodes }?:emptyList())

    fun getNodeName(profile: Profile, node: ShareNode, st: AppData): String {
        val list: List<RouterNodeMeta> = getRouterNodes(profile, st)
        // The router's name for the node when it is non-blank, else the node's tag.
        return list.getOrNull(indexOfNodeMeta(node, list))?.name?.takeIf{!it.isNullOrBlank()}
            ?: node.tag
    }

    /**
     * Gives "server | node", or just the node tag when there is no server card.
     */
    fun getNodeLabel(profile: Profile, node: ShareNode,st: AppData): String {
        val server=getServerCard(profile,st) ?: return node.tag
        val name=getNodeName(profile,node,st)
        return "${server.name} | ${name}"
    }

    /** Label of the node link's protocol, or null when the link can't be parsed. */
    fun getLinkName(node: ShareNode): String? =
        ShareLinkParser.parseServerUri(node.link)?.scheme?.let { ShareLinkParser.protocolDisplayName(it) }

    /**
     * The node whose tag equals activeNode, else the first node in router order.
     */
    fun getActiveNode(profile: Profile, st: AppData): ShareNode? =
        profile.nodes.firstOrNull { it.tag == profile.activeNode } ?: sortNodes(profile, st).firstOrNull()

    /**
     * Router profiles read the card from their bundle; other profiles use the cached regions of
     * their linked router, and get null when none is linked.
     */
    fun getServerCard(profile: Profile, st: AppData): ServerCard? {
        if (profile.kind == "router") {
            return getBundle(profile.id)?.view?.server
        }
        val router = profile.router ?: return null
        return st.routerRegions[router.id]?.server
    }

    /**
     * Without a card, one is built from the node's icon and region, with empty strings when node
     * is null.
     */
    fun getServerCardOrFallback(profile: Profile, node: ShareNode?, st: AppData): ServerCard {
        val server = getServerCard(profile,st)
        if (server!=null) return server
        val icon = node?.let { getNodeIcon(profile, node, st) }
        return ServerCard(
            icon = icon?.code.orEmpty(),
            iconSvg = icon?.svg.orEmpty(),
            region = node?.region.orEmpty(),
        )
    }

    /**
     * Every node of that profile with this exact link gets the sid.
     */
    fun setNodeSid(profileId: String, link: String, sid: String) = updateState { s ->
        s.copy(profiles = s.profiles.map { p ->
            if (p.id != profileId) p
            else p.copy(nodes = p.nodes.map { if (it.link == link) it.copy(sid = sid) else it })
        })
    }

    /**
     * A node with a sid matches by id only, with no fallback to its name. Returns -1 when nothing
     * matches.
     */
    private fun indexOfNodeMeta(node: ShareNode, list: List<RouterNodeMeta>): Int {
        if (node.sid.isNotEmpty()) return list.indexOfFirst{it.id==node.sid}
        return list.indexOfFirst { it.name.isNotEmpty() && it.name == node.tag }
    }

    // Imports share links and share codes; returns the number of nodes added.
    fun importShareLinks(text: String, subscriptions: List<AppShareCode>): Int {
        // Tokens are split on whitespace; only those parseShare accepts become share codes.
        val links = text.split(Regex("\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { ShareLinkParser.parseShare(it) }
        val codes = links + subscriptions
        var added = 0
        // One profile per source router.
        codes.filter { !it.isLinkEmpty }.groupBy { it.router.id }.forEach { (_, group) ->
            added += addShareProfile(group.last().router, group)
        }
        // The same tokens are parsed again as plain links, with duplicate links removed first.
        val plain = text.split(Regex("\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
            .distinct().mapNotNull { l -> ShareLinkParser.parseServerUri(l)?.let { l to it } }
        if (plain.isNotEmpty()) {
            val tagged = uniqueTags(plain.map { (l, parsed) ->
                ShareNode(tag = parsed.name, link = l)
            })
            // Each call with plain links creates a new profile with no router, whose active node
            // is the first link.
            val profile = Profile(
                id = newProfileId(), name = plain.first().second.name,
                nodes = tagged, activeNode = tagged.first().tag, createdAt = currentMillis(),
            )
            // The new plain-link profile becomes active.
            updateState { it.copy(profiles = it.profiles + profile, activeProfileId = profile.id) }
            added += tagged.size
        }
        return added
    }

    /**
     * Duplicate links are dropped and unparseable links are skipped. The count returned includes
     * nodes that replaced stored ones.
     */
    private fun addShareProfile(source: RouterInfo, codes: List<AppShareCode>): Int {
        val nodes = codes.distinctBy { it.link }.mapNotNull { code ->
            ShareLinkParser.parseServerUri(code.link)?.let {
                ShareNode(
                    tag = it.name,
                    link = code.link,
                    icon = code.icon,
                    sid = code.sid,
                    gen = code.gen,
                    genVerified = code.gen.isNotEmpty(),
                )
            }
        }
        if (nodes.isEmpty()) return 0
        updateState { s ->
            val existing = s.profiles.firstOrNull { it.kind == "share" && it.router?.id == source.id }
            if (existing == null) {
                val tagged = uniqueTags(nodes)
                val profile = Profile(
                    id = newProfileId(), name = nodes.first().tag, nodes = tagged,
                    activeNode = tagged.first().tag, createdAt = currentMillis(), router = source,
                )
                s.copy(profiles = s.profiles + profile, activeProfileId = profile.id)
            } else {
                var merged = existing.nodes
                var activeNode = existing.activeNode
                // A node replaces the stored one with the same sid (when both have one), else the same tag.
                for (node in nodes) {
                    val index = merged.indexOfFirst { old ->
                        if (node.sid.isNotEmpty() && old.sid.isNotEmpty()) old.sid == node.sid else old.tag == node.tag
                    }
                    if (index < 0) {
                        merged = merged + node
                    } else {
                        // When the replaced node was active, the active tag follows to the new
                        // node.
                        if (activeNode == merged[index].tag) activeNode = node.tag
                        merged = merged.toMutableList().also { it[index] = node }
                    }
                }
                val tagged = uniqueTags(merged)
                // After renaming by uniqueTags, the active tag falls back to the first node when
                // it no longer exists.
                val active = activeNode?.takeIf { tag -> tagged.any { it.tag == tag } } ?: tagged.first().tag
                // rotated is cleared because the nodes have just been refreshed.
                val profile = existing.copy(nodes = tagged, activeNode = active, router = source, rotated = false)
                s.copy(
                    profiles = s.profiles.map { if (it.id == existing.id) profile else it },
                    activeProfileId = existing.id,
                )
            }
        }
        return nodes.size
    }

    /**
     * Overrides are keyed by current tag. The active node is kept by position. Example: active
     * "JP" at index 1 overridden to a node tagged "JP-2" makes "JP-2" active. With no active
     * match, the old tag is kept.
     */
    fun setNodeOverrides(profileId: String, overrides: Map<String, ShareNode>) = updateState { s ->
        s.copy(profiles = s.profiles.map { p ->
            if (p.id == profileId) {
                val activeIndex = p.nodes.indexOfFirst { it.tag == p.activeNode }
                val nodes = uniqueTags(p.nodes.map { overrides[it.tag] ?: it })
                p.copy(nodes = nodes, activeNode = nodes.getOrNull(activeIndex)?.tag ?: p.activeNode, rotated = false)
            } else {
                p
            }
        })
    }

    /**
     * Only flips false to true; buildShareLink returns null for rotated profiles.
     */
    fun markRotated(profileId: String) = updateState { s ->
        s.copy(profiles = s.profiles.map { if (it.id == profileId && !it.rotated) it.copy(rotated = true) else it })
    }

    /**
     * The first occurrence keeps its tag and later ones get " 2", " 3", and so on until a free tag
     * is found. Example: [A, A, A] gives A, "A 2", "A 3".
     */
    private fun uniqueTags(list: List<ShareNode>): List<ShareNode> {
        val used = mutableSetOf<String>()
        return list.map { node ->
            var tag = node.tag
            var i = 2
            while (!used.add(tag)) tag = "${node.tag} ${i++}"
            node.copy(tag = tag)
        }
    }

    /**
     * Not persisted. Combined with the milliseconds, it keeps two ids made in the same millisecond
     * distinct.
     */
    private var idCounter = 0

    /**
     * Both parts are base 36. Example: millis 35 and counter 0 give "pz0".
     */
    private fun newProfileId(): String =
        "p" + currentMillis().toString(36) + (idCounter++).toString(36)

    /**
     * Null removes the router's background. An unchanged map returns the same state, though
     * updateState still persists it.
     */
    fun setBackground(routerId: String, background: RouterBackground?){
        updateState{ s ->
            val backgrounds = if (background == null) s.backgrounds - routerId else s.backgrounds + (routerId to background)
            if (backgrounds == s.backgrounds) s else s.copy(backgrounds = backgrounds)
        }
    }

    fun findBackground(
            st: AppData,
            up: (String) -> Boolean
        ): Pair<String, RouterBackground>? {
        // Keyed by the active profile's router id; null when there is no active profile, no router
        // or no stored background.
        val profile = getActiveProfile(st)
        return profile?.router?.id?.let { routerId ->
            st.backgrounds[routerId]?.let { background -> routerId to background }
        }
    }

    /** Speed-test sites for the group picker, or null when there's no active profile. */
    fun getTestSites(st: AppData): List<ViewTestSite>? {
        val profile = getActiveProfile(st) ?: return null
        // Router profiles read sites from their bundle; other profiles read the cached regions of
        // their linked router. Either may be null.
        val sites = if (profile.kind == "router") getBundle(profile.id)?.view?.testSites
        else st.routerRegions[profile.router?.id]?.testSites
        return sites
    }

    // The router's test settings, read from the router profile's bundle or the cached regions.
    fun getTestSettings(profile: Profile? = getActiveProfile(), st: AppData = mutableState.value): TestSettings {
        // Default arguments are evaluated at call time, so both reflect the state as it is then.
        return if (profile?.kind == "router") getBundle(profile.id)?.view?.testSettings ?: TestSettings()
        else st.routerRegions[profile?.router?.id]?.testSettings ?: TestSettings()
    }

    fun updateRouterRegions(routerId: String, rl: RouterRegions): Boolean{
        // The previous entry is read before the update so the result compares old and new values.
        val old = mutableState.value.routerRegions[routerId]
        updateState{ s -> s.copy(routerRegions = s.routerRegions + (routerId to rl))}
        // True when the version, test sites or test settings changed. With no previous entry, true
        // unless all three new values are null.
        return old?.version != rl.version || old?.testSites != rl.testSites || old?.testSettings != rl.testSettings
    }

    fun removeProfile(id: String) {
        // The state update and the file deletions run as one locked step. The shared bundle, the
        // local bundle and the subscriptions are all removed.
        queue.runSynchronized {
            updateState { s ->
                val profiles = s.profiles.filter { it.id != id }
                // When the active profile is removed, the first remaining profile becomes active,
                // or none.
                val activeId = if (s.activeProfileId == id) profiles.firstOrNull()?.id else s.activeProfileId
                s.copy(profiles = profiles, activeProfileId = activeId, selections = s.selections - id)
            }
            bundleCache.remove(id)
            store.remove(bundleFileName(id))
            saveLocalBundle(id, null)
            store.remove(phoneSubsFileName(id))
        }
    }

    /**
     * An unknown id leaves the state unchanged. The chosen id is remembered as the last profile of
     * its kind.
     */
    fun activateProfile(id: String){
        updateState{s->
            val kind = s.profiles.firstOrNull { it.id == id }?.kind
            if (kind != null) s.copy(activeProfileId = id, lastProfileByKind = s.lastProfileByKind + (kind to id)) else s
        }
    }


    /**
     * Also activates the profile. The tag is not checked; getActiveNode falls back to the first
     * node when it matches none.
     */
    fun selectProfileNode(profileId: String, tag: String) {
        updateState{s->
            val profile = s.profiles.firstOrNull { it.id == profileId } ?: return@updateState s
            val lastByKind = s.lastProfileByKind + (profile.kind to profileId)
            s.copy(
                profiles = s.profiles.map { if (it.id == profileId) it.copy(activeNode = tag) else it },
                activeProfileId = profileId,
                lastProfileByKind = lastByKind,
            )
        }
    }

    /**
     * Kinds in order of first appearance.
     */
    fun getProfileKinds(st: AppData): List<String> =
        st.profiles.map { it.kind }.distinct()

    /**
     * The remembered id counts only if that profile still exists with the same kind; otherwise the
     * first profile of the kind is used.
     */
    fun getLastProfile(kind: String, st: AppData = mutableState.value): Profile? =
        st.lastProfileByKind[kind]?.let { id -> st.profiles.firstOrNull { it.id == id && it.kind == kind } }
            ?: st.profiles.firstOrNull { it.kind == kind }

    /** Nodes of the non-router profiles, the active profile's first. */
    fun getShareEntries(st: AppData = mutableState.value): List<Pair<Profile, ShareNode>> {
        // Router profiles are excluded; the active profile's nodes come first, each profile in
        // router order.
        val others = st.profiles.filter { it.kind != "router" }
        val active = getActiveProfile(st)?.takeIf { it.kind != "router" }
        return (listOfNotNull(active) + others.filter { it.id != active?.id })
            .flatMap { profile -> sortNodes(profile, st).map { profile to it } }
    }

    fun setActiveNode(tag: String) = updateState {s->
        val active = getActiveProfile(s) ?: return@updateState s
        s.copy(profiles = s.profiles.map { if (it.id == active.id) it.copy(activeNode = tag) else it })
    }

    fun setActiveProfileLocale(localeId: String) {
        updateState {s->
            s.copy(locale = localeId)
        }
    }

    fun getUserRules(group: String, st: AppData): List<UserRule> =
        st.userRules.filter { it.group == group }

    /**
     * Duplicates are judged by group, type and value on a state read outside the lock; returns
     * false without writing.
     */
    fun addUserRule(rule: UserRule): Boolean {
        val st = mutableState.value
        if (st.userRules.any { it.group == rule.group && it.type == rule.type && it.value == rule.value }) return false
        updateState{s->s.copy(userRules = s.userRules + rule)}
        return true
    }

    /**
     * Removes the first element equal to rule.
     */
    fun removeUserRule(rule: UserRule) =updateState { s->s.copy(userRules = s.userRules - rule)}

    /**
     * Not validated; getRegionGroup falls back when the id is not in the catalog.
     */
    fun setDefaultRegion(regionId: String) =updateState { s->s.copy(regionGroupId = regionId)}

    fun setTheme(theme: String) =updateState { s->s.copy(theme = theme)}

    fun setWifiPause(on: Boolean) =updateState { s-> s.copy(wifiPause = on) }

    fun setIpv6(on: Boolean) =updateState { s-> s.copy(ipv6 = on) }

    fun setBlockQuic(on: Boolean) =updateState { s-> s.copy(blockQuic = on)}

    fun setAllTraffic(on: Boolean) =updateState { s-> s.copy(allTraffic = on)}

    fun setGoogleCnRewrite(on: Boolean) =updateState { s-> s.copy(googleCnRewrite = on)}

    fun setShowBackground(on: Boolean) =updateState {s->s.copy(showBackground = on)}

    fun setConnectOnStartup(on: Boolean) = updateState {s->s.copy(connectOnStartup = on)}

    fun setMacColorIconWhenConnected(on: Boolean) =updateState {s->s.copy(macColorIconWhenConnected = on)}

    fun setAppsMode(mode: String) =updateState {s->s.copy(appsMode = mode)}

    fun setAppSelected(`package`: String, value: Boolean)=updateState {s->
        if (value && `package` in s.otherApps) return@updateState s
        val list = if (value) (s.selectedApps + `package`).distinct() else s.selectedApps - `package`
        if (s.appsMode == "include") s.copy(appsInclude = list) else s.copy(appsExclude = list)
    }

    fun addPauseWifi(ssid: String): Boolean {
        val name = ssid.trim()
        // The name is trimmed; blank or already listed names are refused and return false.
        if (name.isEmpty() || name in mutableState.value.pauseWifis) return false
        updateState{s-> s.copy(pauseWifis = s.pauseWifis + name)}
        return true
    }

    fun removePauseWifi(ssid: String)=updateState{s->     s.copy(pauseWifis = s.pauseWifis - ssid)}

    private fun buildWifiPauseJson(st: AppData): JsonObject? {
        // Null when the feature is off or no networks are listed, so the "wifiPause" key is
        // omitted.
        if (!st.wifiPause || st.pauseWifis.isEmpty()) return null
        return buildJsonObject { put("ssids", JsonArray(st.pauseWifis.map { JsonPrimitive(it) })) }
    }

    private fun buildAppsJson(st: AppData): JsonObject? {
        // Null when no apps are selected, so the "apps" key is omitted.
        st.selectedApps.takeIf { it.isNotEmpty() }?.let { pkgs ->
            return buildJsonObject {
                put("mode", st.appsMode)
                put("packages", JsonArray(pkgs.map { JsonPrimitive(it) }))
            }
        }
        return null
    }

    /** Node/share code with the profile's nodes + the current region group - no content filter. */
    fun buildShareLink(selected: Set<String>, st: AppData = mutableState.value): String? {
        // selected holds the rule-set tags to keep. Returns null with no profile or when the
        // profile is unpaired or rotated; router profiles get the full config instead.
        val profile = getActiveProfile(st) ?: return null
        if (profile.unpaired || profile.rotated) return null
        if (profile.kind == "router") return buildFullConfig(profile, st)

        // A share profile with no nodes gives null.
        val active = getActiveNode(profile, st) ?: return null
        val grp = getRegionGroup(st)
        val panel = profile.router
        val share = buildJsonObject {
            // Every node is included in stored order, not only the active one.
            put("nodes", JsonArray(profile.nodes.map {node -> buildJsonObject { put("tag", node.tag); put("link", node.link) } }))
            put("active", active.tag)
            put("group", buildJsonObject {
                put("id", grp.id); put("catchAll", grp.catchAll)
                // Only rules whose rule sets are in selected are written.
                put("rules", JsonCodec.json().encodeToJsonElement(ListSerializer(RegionRule.serializer()), filterRules(selected, grp.rules)))
                put("regions", JsonArray(grp.regions.map { JsonPrimitive(it) }))
                put("regionMatch", grp.regionMatch)
                put("dns", JsonCodec.json().encodeToJsonElement(RegionDns.serializer(), grp.dns))
            })
            // The user rules of the chosen region group are filtered the same way.
            put("userRules", JsonCodec.json().encodeToJsonElement(ListSerializer(RegionRule.serializer()), filterRules(selected, getUserRules(grp.id, st).map { it.rule })))
            put("ipv6", st.ipv6); put("blockQuic", st.blockQuic); put("allTraffic", st.allTraffic)
            put("googleCnRewrite", st.googleCnRewrite)
            // The router object is written only when panelBase is non-null.
            if (panel?.panelBase != null) put("router", buildJsonObject { put("lan", panel.lan); put("panelPort", panel.panelPort) })
        }
        return buildJsonObject {
            put("mode", "share"); put("profileId", profile.id); put("contentFilterRouterId", profile.router?.id ?: "")
            // Resolved by the same rule as active above, so it names the same node.
            val activeNode2 = getActiveNode(profile, st)
            put("title", activeNode2?.let { getNodeLabel(profile, it, st) } ?: profile.name)
            put("text", composeNodeLabel(Localizer.translate("mode.share"), profile, st, activeNode2?.let { getLinkName(it) }, activeNode2))
            put("pausedText", Localizer.format("tunnel.pausedText", "mode" to Localizer.translate("mode.share")))
            put("logLevel", "info")
            put("share", share)
            buildWifiPauseJson(st)?.let { put("wifiPause", it) }
            buildAppsJson(st)?.let { put("apps", it) }
        }.toString()
    }

    /** Full local config of a router profile. */
    private fun buildFullConfig(profile: Profile, st: AppData): String? {
        // Null when the router profile has no stored bundle.
        val bundle = getBundle(profile.id) ?: return null
        val full = buildJsonObject {
            put("config", bundle.config)
            put("flags", JsonArray(getFlags(profile.id, st).map { (t, on) -> buildJsonObject { put("tag", t); put("on", on) } }))
            // Selections of the failover groups are left out.
            val failoverTags = bundle.view.groups.filter { it.type == "failover" }.map { it.tag }.toSet()
            // Selections are resolved against the given state and written as a string map.
            put("selections", JsonObject(resolveSelections(profile.id, st).filterKeys { it !in failoverTags }.mapValues { JsonPrimitive(it.value) }))
            // Changes whenever saveBundle bumps selectionVersion. Example: "full-p1-4".
            put("cacheId", "full-${profile.id}-${profile.selectionVersion}")
            put("ruleFiles", bundle.ruleFiles)
            bundle.source?.let { src ->
                entryTransform?.invoke(src, resolveSelections(profile.id, st))?.let { put("entry", it) }
            }
            put("directTag", bundle.directTag)
            put("ipv6", st.ipv6); put("blockQuic", st.blockQuic); put("allTraffic", st.allTraffic)
            put("googleCnRewrite", st.googleCnRewrite)
            // Omitted when the bundle has no failover list or it is empty.
            bundle.failover?.takeIf { it.isNotEmpty() }?.let { put("failover", it) }
        }
        return buildJsonObject {
            put("mode", "full"); put("profileId", profile.id); put("contentFilterRouterId", profile.router?.id ?: "")
            // The server card's name, else the profile name.
            put("title", getServerCard(profile, st)?.name ?: profile.name)
            put("text", composeNodeLabel(Localizer.translate("mode.local"), profile, st, null))
            put("pausedText", Localizer.format("tunnel.pausedText", "mode" to Localizer.translate("mode.local")))
            put("logLevel", "info")
            put("full", full)
            buildWifiPauseJson(st)?.let { put("wifiPause", it) }
            buildAppsJson(st)?.let { put("apps", it) }
        }.toString()
    }

    // Tunnel text: mode, the server's localized region and the connection type.
    private fun composeNodeLabel(mode: String, profile: Profile, st: AppData, linkName: String?, node: ShareNode? = null): String {
        // Router profiles use only their bundle card; share profiles fall back to a card built
        // from the node.
        val server = if (profile.kind == "router") getServerCard(profile, st)
        else getServerCardOrFallback(profile, node, st)
        val city = server?.region?.takeIf { it.isNotBlank() }?.let { localizedCountryName(it, st.locale) }
        // Null parts are dropped. Example: mode "Local" with region resolved to "Japan" gives
        // "Local · Japan".
        return listOfNotNull(mode, city, linkName).joinToString(" · ")
    }

    // Keeps the rules whose rule sets are selected; rule-URL rules keep only their selected sets.
    private fun filterRules(selected: Set<String>, rules: List<RegionRule>): List<RegionRule> =
        rules.mapNotNull { rule ->
            if (rule.type == "ruleUrl") {
                // A rule-URL rule keeps only its selected sets and is dropped when none are left.
                rule.copy(sets = JsonCodec.ruleSetsOf(rule).filter { it.tag in selected })
                    .takeIf { it.sets.isNotEmpty() }
            } else {
                val tag = JsonCodec.ruleSetTagOf(rule)
                // Other rules are kept when they carry no rule-set tag or their tag is selected.
                rule.takeIf { tag == null || tag in selected }
            }
        }
}
