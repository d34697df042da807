/*
 * Shows policy entries as a searchable, filterable, sortable table inside a sheet, fetched page by
 * page through the caller's load function. PolicyEntriesSheet keeps all state in remembered
 * Compose state and hands it to loadEntries. loadEntries either reloads from the first page when
 * the filter, sort or applied search changes, or appends a page when the list nears its end. A
 * shared request counter lets only the latest load write its result. A load counter lets the
 * scroll watcher fire again after each finished page.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.model.PolicyEntry
import com.norletor.app.shared.model.PolicyEntryCounts
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.sort_asc
import com.norletor.app.shared.resources.sort_desc
import com.norletor.app.shared.store.PolicyEntriesQuery
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.ui.components.NodeIconView
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.SearchRow
import com.norletor.app.shared.ui.components.SheetScaffold
import com.norletor.app.shared.ui.components.plainClickable
import com.norletor.app.shared.ui.theme.AppTheme
import kotlinx.coroutines.flow.filter

/**
 * Fixed widths used by both the header cells and each EntryRow, so the columns line up; the
 * content column takes the rest by weight.
 */
private val TYPE_COLUMN_WIDTH: Dp = 72.dp

private val SOURCE_COLUMN_WIDTH: Dp = 104.dp

@Composable
fun PolicyEntriesSheet(title: String, subtitle: String, icon: NodeIcon, load: suspend (PolicyEntriesQuery) -> ConfigImporter.PolicyPageResult, onClose: () -> Unit) {
    val shared = AppTheme.colors
    val searchText = remember { mutableStateOf("") }
    val appliedQuery = remember { mutableStateOf("") }
    val filterType = remember { mutableStateOf("all") }
    val selectedColumn = remember { mutableStateOf<String?>(null) }
    val sortOrder = remember { mutableStateOf("asc") }
    val entries = remember { mutableStateListOf<PolicyEntry>() }
    val counts = remember { mutableStateOf(PolicyEntryCounts()) }
    val missingTypes = remember { mutableStateOf<List<String>>(emptyList()) }
    val fallback = remember { mutableStateOf(false) }
    // Offset of the last page received; the next append asks for this value plus 100.
    val offset = remember { mutableIntStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Incremented after every finished load, whether it succeeded or failed. The paging watcher
    // emits this value, so each finished page gives it a new number to trigger the next one.
    val loadCount = remember { mutableIntStateOf(0) }
    // A plain remembered array, not snapshot state, so bumping it per request causes no
    // recomposition; loadEntries compares against it to discard results of superseded requests.
    val requestCounter = remember { intArrayOf(0) }
    val listState = rememberLazyListState()
    // Any change to these keys cancels the running effect and starts a fresh first-page load, then
    // jumps the list back to the top.
    LaunchedEffect(filterType.value, selectedColumn.value, sortOrder.value, appliedQuery.value) {
        loadEntries(requestCounter, load, title, entries, busy, refreshing, hasMore, errorMessage, offset, filterType, appliedQuery, selectedColumn, sortOrder, fallback, counts, missingTypes, loadCount, false)
        listState.scrollToItem(0)
    }
    LaunchedEffect(listState) {
        // Emits the load count while the list is scrolled near its end, so every finished page can trigger the next one.
        snapshotFlow {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Twelve rows from the end counts as near: with 100 entries, a last visible index of
            // 88 or more qualifies. The gates keep it at -1 while any load runs, after an error,
            // or once no more pages exist. snapshotFlow skips repeated values, so one count cannot
            // start two appends.
            if (hasMore.value && !busy.value && !refreshing.value && errorMessage.value.isEmpty() && entries.isNotEmpty() && lastVisible >= entries.size - 12) loadCount.intValue else -1
        }.filter { it >= 0 }.collect {
            loadEntries(requestCounter, load, title, entries, busy, refreshing, hasMore, errorMessage, offset, filterType, appliedQuery, selectedColumn, sortOrder, fallback, counts, missingTypes, loadCount, true)
        }
    }
    val filters = listOf(Triple("all", Localizer.translate("penetration.all"), counts.value.all), Triple("domain", Localizer.translate("penetration.domain"), counts.value.domain), Triple("ip", Localizer.translate("penetration.ip"), counts.value.ip))
    // Types with a zero count, "all" included, used below to move the selection off an empty type.
    val zeroTypes = filters.filter { (_, _, third) -> third == 0 }.map { it.first }.toSet()
    val nonZeroFilters = filters.filter { (first, _, third) -> first != "all" && third > 0 }
    // With nothing at all, only the "all" chip is shown. If a single type holds every entry, for
    // example all=50, domain=50, ip=0, only "domain" is shown, since "all" would repeat it.
    // Otherwise every chip with a nonzero count is shown.
    val visibleFilters = if (counts.value.all == 0) {
        filters.take(1)
    } else if (nonZeroFilters.size == 1 && nonZeroFilters.first().third == counts.value.all) {
        nonZeroFilters
    } else {
        filters.filter { (_, _, third) -> third > 0 }
    }
    val drillLabel = Localizer.translate("proxies.domainDrill")
    // A lone chip is always highlighted, even while filterType still holds another value.
    val visibleType = if (visibleFilters.size == 1) visibleFilters.first().first else filterType.value
    // If the selected type has no entries, switch to the first type that has some. "all" comes
    // first, so that is "all" whenever anything exists. The change reloads through the first
    // effect.
    LaunchedEffect(zeroTypes) {
        if (filterType.value in zeroTypes) {
            filterType.value = filters.firstOrNull { (first, _, _) -> first !in zeroTypes }?.first ?: "all"
        }
    }
    // The title parameter only goes to the query as its source; the header shows the subtitle with
    // the drill label instead.
    SheetScaffold(title = "$subtitle | $drillLabel", subtitle = "", onClose = onClose, scrollable = false, titleIcon = if (icon.hasSvg) {
        { NodeIconView(icon, width = 20.dp, height = 20.dp) }
    } else null) {
        // Typing only updates searchText. Applying copies the trimmed text into appliedQuery,
        // which triggers a reload. Clearing empties both.
        SearchRow(searchText.value, { searchText.value = it }, Localizer.translate("penetration.search"), { appliedQuery.value = searchText.value.trim() }, {
            searchText.value = ""
            appliedQuery.value = ""
        }, leadingIcon = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                visibleFilters.forEach { (type, label, count) ->
                    Text("$label $count", modifier = Modifier.plainClickable(onClick = { filterType.value = type }), color = if (type == visibleType) AppTheme.colors.textPrimary else AppTheme.colors.textSecondary, fontSize = 12.sp)
                }
            }
        })
        Spacer(Modifier.height(12.dp))
        val shape = AppTheme.cardShape
        Column(modifier = Modifier.weight(1f).fillMaxWidth().clip(shape).background(shared.surface).border(0.5.dp, shared.outline.copy(alpha = 0.6f), shape)) {
            // Types the loaded page reports as missing are listed in a banner above the table,
            // joined with an ideographic comma.
            if (missingTypes.value.isNotEmpty()) {
                Text("${Localizer.translate("penetration.missing")}: ${missingTypes.value.joinToString("\u3001")}", modifier = Modifier.fillMaxWidth().background(shared.surfaceVariant.copy(alpha = 0.4f)).padding(horizontal = 12.dp, vertical = 8.dp), color = shared.textSecondary, fontSize = 13.sp)
                Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(shared.outline.copy(alpha = 0.6f)))
            }
            when {
                // Order sets priority: a first-page load hides everything, then an error, then
                // fallback mode, then an empty result. Appends leave busy false, so rows stay
                // visible while they load.
                busy.value -> TableNote(Localizer.translate("penetration.loading"))
                errorMessage.value.isNotEmpty() -> TableNote(errorMessage.value)
                fallback.value -> TableNote(Localizer.translate("penetration.fallback"))
                entries.isEmpty() -> TableNote(Localizer.translate("penetration.empty"))
                else -> {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(36.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The keys "type", "content" and "source" are what loadEntries sends as
                        // the sort column; no selection sends an empty string.
                        listOf(Triple("type", Localizer.translate("penetration.colType"), TYPE_COLUMN_WIDTH), Triple("content", Localizer.translate("penetration.colContent"), null), Triple("source", Localizer.translate("penetration.colSource"), SOURCE_COLUMN_WIDTH)).forEach { (key, label, width) ->
                            SortHeader(label, width, if (selectedColumn.value == key) sortOrder.value else null) {
                                // Cycles through ascending, descending and unsorted.
                                if (selectedColumn.value != key) {
                                    selectedColumn.value = key
                                    sortOrder.value = "asc"
                                } else if (sortOrder.value == "asc") {
                                    sortOrder.value = "desc"
                                } else {
                                    selectedColumn.value = null
                                    sortOrder.value = "asc"
                                }
                            }
                        }
                    }
                    Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(shared.outline.copy(alpha = 0.6f)))
                    SelectionContainer(modifier = Modifier.weight(1f)) {
                        LazyColumn(state = listState) {
                            itemsIndexed(entries) { index, entry ->
                                EntryRow(index, entry)
                            }
                            // A spinner row is appended only while a next page is being fetched.
                            if (refreshing.value) {
                                item {
                                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = shared.textSecondary, strokeWidth = 2.dp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Takes a fixed width when one is given, otherwise fills the remaining row space by weight. Shows
 * an ascending or descending icon only when this column is the sorted one; any order other than
 * "asc" draws the descending icon.
 */
@Composable
fun RowScope.SortHeader(label: String, width: Dp?, order: String?, onClick: () -> Unit) {
    val shared = AppTheme.colors
    Row(modifier = (if (width != null) Modifier.width(width) else Modifier.weight(1f)).plainClickable(onClick = onClick).padding(end = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, color = shared.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (order != null) {
            ObIcon(if (order == "asc") Res.Drawable.sort_asc() else Res.Drawable.sort_desc(), modifier = Modifier.size(15.dp), tint = shared.textSecondary)
        }
    }
}

/**
 * Rows alternate background by index parity. Padding and widths match SortHeader so cells sit
 * under their headers. Empty content shows as "-".
 */
@Composable
internal fun EntryRow(index: Int, entry: PolicyEntry) {
    val shared = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().background(if (index % 2 == 0) shared.surface else shared.surfaceVariant.copy(alpha = 0.55f)).heightIn(min = 36.dp).padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(penetrationTypeLabel(entry.type), modifier = Modifier.width(TYPE_COLUMN_WIDTH).padding(end = 6.dp), color = shared.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Text(entry.content.ifEmpty { "-" }, modifier = Modifier.weight(1f).padding(end = 6.dp), color = shared.textPrimary, fontSize = 13.sp)
        // Only the source "custom" is translated; any other source is shown as is, in monospace,
        // wrapped to at most three lines.
        Text(if (entry.source == "custom") Localizer.translate("penetration.custom") else entry.source, modifier = Modifier.width(SOURCE_COLUMN_WIDTH), color = shared.textTertiary, fontSize = 12.sp, fontFamily = FontFamily.Monospace, maxLines = 3)
    }
}

/**
 * A centered message with a minimum height of 224dp, so the table area keeps its size when it has
 * no rows.
 */
@Composable
fun TableNote(text: String) {
    Box(modifier = Modifier.fillMaxWidth().heightIn(min = 224.dp).padding(horizontal = AppTheme.contentPadding), contentAlignment = Alignment.Center) {
        Text(text, color = AppTheme.colors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Known types map to the key "penetration.type." plus the type, such as
 * "penetration.type.ip_cidr". Every other type shares the "other" label.
 */
private fun penetrationTypeLabel(type: String): String = when (type) {
        "domain_keyword", "domain", "domain_regex", "domain_suffix", "ip_cidr" -> Localizer.translate("penetration.type.$type")
        else -> Localizer.translate("penetration.type.other")
    }

/**
 * Loads one page of at most 100 entries and writes it into the sheet's state. With append false it
 * replaces the table from offset 0; with append true it adds the page after the last one. Only the
 * most recently started call may apply its result, so a slow old response cannot overwrite newer
 * data.
 */
private suspend fun loadEntries(requestCounter: IntArray, load: suspend (PolicyEntriesQuery) -> ConfigImporter.PolicyPageResult, source: String, entries: SnapshotStateList<PolicyEntry>, busy: MutableState<Boolean>, refreshing: MutableState<Boolean>, hasMore: MutableState<Boolean>, errorMessage: MutableState<String>, offset: MutableIntState, filterType: MutableState<String>, appliedQuery: MutableState<String>, selectedColumn: MutableState<String?>, sortOrder: MutableState<String>, fallback: MutableState<Boolean>, counts: MutableState<PolicyEntryCounts>, missingTypes: MutableState<List<String>>, loadCount: MutableIntState, append: Boolean) {
    if (append) {
        // An append is dropped while any load runs or when the last page said there is nothing
        // more.
        if (busy.value || refreshing.value || !hasMore.value) {
            return
        }
        refreshing.value = true
    } else {
        // A reload does not wait for a running load; the request counter makes the older one
        // discard its result instead.
        busy.value = true
        errorMessage.value = ""
    }
    requestCounter[0]++
    val request = requestCounter[0]
    // Appends ask for the stored offset plus 100. After pages at 0 and 100, the next request uses
    // offset 200. Reloads always start at 0.
    val result = load(PolicyEntriesQuery(source, filterType.value, appliedQuery.value.trim(), selectedColumn.value ?: "", sortOrder.value, if (append) offset.intValue + 100 else 0, 100))
    // A newer request has started meanwhile; its result wins.
    if (request != requestCounter[0]) {
        // busy and refreshing are left as they are here; the newer request clears them when it
        // finishes.
        return
    }
    when (result) {
        is ConfigImporter.PolicyPageResult.Ok -> {
            val page = result.page
            fallback.value = page.fallback
            counts.value = page.counts
            missingTypes.value = page.missing
            offset.intValue = page.offset
            hasMore.value = page.hasMore
            // A reload replaces the rows, while an append keeps them and adds the new page after
            // them.
            if (!append) {
                entries.clear()
            }
            entries.addAll(page.entries)
        }
        is ConfigImporter.PolicyPageResult.Failed -> {
            // A failed reload resets everything to empty. A failed append keeps the loaded rows,
            // but the error note then replaces the table and stops paging until the next reload
            // clears the message.
            if (!append) {
                entries.clear()
                counts.value = PolicyEntryCounts()
                missingTypes.value = emptyList()
                fallback.value = false
                offset.intValue = 0
                hasMore.value = false
            }
            errorMessage.value = result.message
        }
    }
    busy.value = false
    refreshing.value = false
    // Runs on success and failure alike, so the scroll watcher sees a new value and may request
    // the following page.
    loadCount.intValue = loadCount.intValue + 1
}
