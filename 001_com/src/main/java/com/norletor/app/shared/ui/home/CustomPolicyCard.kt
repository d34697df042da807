/*
 * Renders a card for a custom routing profile and, when the card is tapped, a sheet that lists the
 * profile's rules as a searchable, tab-filtered, sortable table. The card owns a showDetail flag
 * that mounts CustomPolicySheet. The sheet builds PolicyItem rows once per bundle, profile and
 * language. It then passes them through keyword filtering, category selection and sorting before
 * RuleTableRow draws each row. Outbound tags become labels and icons by looking them up in the
 * bundle view's groups, policies and builtins, with "direct" and "block" first mapped through the
 * bundle's direct tag.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.BundleView
import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.model.RoutingProfile
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.chevron_right
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.NodeIconView
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.SearchRow
import com.norletor.app.shared.ui.components.ObSheet
import com.norletor.app.shared.ui.components.TagPill
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.components.rememberSvgPainter
import com.norletor.app.shared.ui.nodes.SortHeader
import com.norletor.app.shared.ui.nodes.TableNote
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.cardSurface

// 规则表固定列宽:类型列 / 出站列
private val typeColumnWidth = 72.dp
/**
 * Header cells and RuleTableRow both use these two widths so the columns line up, while the value
 * column takes whatever width is left through weight.
 */
private val outboundColumnWidth = 104.dp

// 自定义策略卡片:展示策略名,点击打开规则详情。
@Composable
fun CustomPolicyCard(bundle: ClientBundle, profile: RoutingProfile) {
    val colors = AppTheme.colors
    // remember keeps the flag across recompositions; only the sheet's onDismiss sets it back to
    // false.
    var showDetail by remember { mutableStateOf(false) }
    ObCard(
        modifier = Modifier.clickable { showDetail = true },
    ) {
        // 左槽:策略名(可省略)+ 已停用(如有);右槽「查看详情 >」贴 trailing 边
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    profile.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.ink3,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (!profile.enabled) {
                    TagPill(
                        Localizer.translate("custom.disabled"),
                        color = colors.ink2,
                        bg = colors.ink3.copy(alpha = 0.12f),
                    )
                }
            }
            Row(
                modifier = Modifier.padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    Localizer.translate("custom.viewDetail"),
                    color = colors.gold,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                ObIcon(
                    Res.Drawable.chevron_right(),
                    modifier = Modifier
                        .padding(start = 3.dp)
                        .size(12.dp),
                    tint = colors.gold,
                )
            }
        }
    }
    // The sheet is composed only while the flag is true, so its search, tab and sort state starts
    // fresh each time it opens and is dropped on dismiss.
    if (showDetail) {
        CustomPolicySheet(bundle = bundle, profile = profile, onDismiss = { showDetail = false })
    }
}

/**
 * Maps a raw rule type to a tab key. Anything not listed, such as "port" or "ruleset", falls into
 * "other". The returned strings must match the tab keys built in CustomPolicySheet, or those rules
 * disappear from every tab except "all".
 */
private fun classifyRuleType(type: String): String = when (type) {
    "domainSuffix", "domain", "geosite", "domainKeyword" -> "domain"
    "ipCidr", "geoip" -> "ip"
    else -> "other"
}

// 策略详情:搜索 + 分类 tab + 可排序规则表
@Composable
private fun CustomPolicySheet(bundle: ClientBundle, profile: RoutingProfile, onDismiss: () -> Unit) {
    val colors = AppTheme.colors
    // draftKeyword follows the text field as the user types, while keyword changes only on search
    // or clear, so the filter below does not rerun on every keystroke.
    var draftKeyword by remember { mutableStateOf("") }
    var keyword by remember { mutableStateOf("") }
    // category keeps the user's last tab choice even when that tab is currently hidden; it is read
    // only through selectedCategory.
    val categoryState = remember { mutableStateOf("all") }
    var category by categoryState
    // A null sortKey means the rules keep their original profile order.
    var sortKey by remember { mutableStateOf<String?>(null) }
    var sortOrder by remember { mutableStateOf("asc") }

    val language = Localizer.getCurrentLanguage()
    // Labels come from Localizer, so language is part of the cache key and a language switch
    // rebuilds every row.
    val allRules = remember(bundle, profile, language) {
        profile.rules.map { r ->
            PolicyItem(
                r,
                classifyRuleType(r.type),
                ruleTypeLabel(r.type),
                resolveRouteLabel(bundle, r.outbound),
            )
        }
    }
    // 搜索过滤 → 分类 → 排序;空关键词/全类别 = 透传。关键词按空格拆分,全部命中才保留
    val rows = remember(allRules, keyword) {
        // Example: keyword "Google  Proxy" gives ["google", "proxy"]; the empty piece from the
        // double space is dropped, and a row stays only if its text contains both terms.
        val terms = keyword.lowercase().split(' ').filter { it.isNotEmpty() }
        if (terms.isEmpty()) {
            allRules
        } else {
            // Joining the fields with newlines stops a term from matching across the end of one
            // field and the start of the next, as long as the term itself holds no newline.
            allRules.filter { row ->
                val text = listOf(row.item.value, row.subtitle, row.description, row.item.note)
                    .joinToString("\n")
                    .lowercase()
                terms.all { text.contains(it) }
            }
        }
    }
    // Counts are taken after keyword filtering, so each tab's number reflects the current search.
    val tabs = listOf(
        Triple("all", Localizer.translate("penetration.all"), rows.size),
        Triple("domain", Localizer.translate("penetration.domain"), rows.count { it.title == "domain" }),
        Triple("ip", Localizer.translate("penetration.ip"), rows.count { it.title == "ip" }),
        Triple("other", Localizer.translate("penetration.type.other"), rows.count { it.title == "other" }),
    )
    val nonEmptyCategories = tabs.filter { it.first != "all" && it.third > 0 }
    // With no rows, only the "all" tab is shown, so visibleTabs is never empty, which the fallback
    // on the next line relies on. If only one category has rows, say three domain rules, only that
    // tab is shown and "all" is hidden because it would be the same list.
    val visibleTabs = when {
        rows.isEmpty() -> tabs.take(1)
        nonEmptyCategories.size == 1 -> nonEmptyCategories
        else -> tabs.filter { it.third > 0 }
    }
    // When the stored category is not visible, the first visible tab is used without overwriting
    // category, so the user's choice comes back once a later search makes that tab reappear.
    val selectedCategory = visibleTabs.firstOrNull { it.first == category }?.first ?: visibleTabs.first().first
    val sortedRows = remember(rows, selectedCategory, sortKey, sortOrder) {
        val byCategory = if (selectedCategory == "all") rows else rows.filter { it.title == selectedCategory }
        // The type column sorts on the label as shown, case-sensitive, while outbound and value
        // are lowercased first. sortedBy is stable, so equal keys keep their original rule order.
        val selector: ((PolicyItem) -> String)? = when (sortKey) {
            "type" -> ({ it.subtitle })
            "outbound" -> ({ it.description.lowercase() })
            "value" -> ({ it.item.value.lowercase() })
            else -> null
        }
        when {
            selector == null -> byCategory
            sortOrder == "asc" -> byCategory.sortedBy(selector)
            else -> byCategory.sortedByDescending(selector)
        }
    }
    // The sheet body scrolls, so the table card caps its own height and the table's LazyColumn
    // scrolls inside it.
    ObSheet(
        title = profile.name,
        subtitle = "",
        onDismiss = onDismiss,
    ) {
        // Clearing resets both the draft and the applied keyword, so the full list returns at once
        // without pressing search.
        SearchRow(
            value = draftKeyword,
            onValueChange = { draftKeyword = it },
            placeholder = Localizer.translate("penetration.search"),
            onSearch = { keyword = draftKeyword.trim() },
            onClose = { draftKeyword = ""; keyword = "" },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PolicyIcon(bundle.view, profile.icon)
                PolicyCardContent(visibleTabs, selectedCategory, categoryState)
            }
        }
        Spacer(Modifier.height(12.dp))
        val shape = AppTheme.cardShape
        Column(
            modifier = Modifier
                .heightIn(max = 480.dp)
                .fillMaxWidth()
                .clip(shape)
                .cardSurface(shape, colors.white)
                .border(0.5.dp, colors.line.copy(alpha = 0.6f), shape),
        ) {
            // The disabled notice sits inside the table card above the header, separated by a
            // hairline, and shows even when the rule list is empty.
            if (!profile.enabled) {
                Text(
                    Localizer.translate("custom.disabledNote"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.panel.copy(alpha = 0.4f))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = colors.ink2,
                    fontSize = 13.sp,
                )
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(colors.line.copy(alpha = 0.6f))
                )
            }
            // This is checked before sortedRows so that a profile with no rules shows the no-rule
            // note, not the no-match note.
            if (allRules.isEmpty()) {
                TableNote(Localizer.translate("custom.noRule"))
            } else if (sortedRows.isEmpty()) {
                TableNote(Localizer.translate("penetration.empty"))
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .height(36.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    listOf(
                        Triple("type", Localizer.translate("penetration.colType"), typeColumnWidth),
                        Triple("value", Localizer.translate("custom.colValue"), null),
                        Triple("outbound", Localizer.translate("custom.colOutbound"), outboundColumnWidth),
                    ).forEach { (key, label, width) ->
                        // 点击同列:升序 → 降序 → 取消排序
                        SortHeader(label, width, if (sortKey == key) sortOrder else null) {
                            // Choosing a different column always starts ascending; the third click
                            // on the same column clears sortKey and resets the order to "asc",
                            // ready for the next column.
                            if (sortKey != key) {
                                sortKey = key
                                sortOrder = "asc"
                            } else if (sortOrder == "asc") {
                                sortOrder = "desc"
                            } else {
                                sortKey = null
                                sortOrder = "asc"
                            }
                        }
                    }
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(colors.line.copy(alpha = 0.6f))
                )
                // SelectionContainer lets the user select and copy rule text from the rows, and
                // the weight makes the list take the height left under the header.
                SelectionContainer(modifier = Modifier.weight(1f)) {
                    LazyColumn {
                        // index is the position in the sorted, filtered list, so the zebra
                        // striping follows the displayed order, not the rule's place in the
                        // profile.
                        itemsIndexed(sortedRows) { index, row -> RuleTableRow(bundle, index, row) }
                    }
                }
            }
        }
    }
}

// 规则表单行:斑马底 + 固定类型列/出站列宽
@Composable
private fun RuleTableRow(bundle: ClientBundle, index: Int, r: PolicyItem) {
    val colors = AppTheme.colors
    // Even indexes get the plain white background and odd ones the tinted panel, so row 0 is white
    // and row 1 is tinted.
    val zebraBg = if (index % 2 == 0) colors.white else colors.panel.copy(alpha = 0.55f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(zebraBg)
            .heightIn(min = 36.dp)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            r.subtitle,
            color = colors.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .width(typeColumnWidth)
                .padding(end = 6.dp),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                r.item.value,
                color = colors.ink,
                fontSize = 13.sp,
            )
            // The note line is added only when the note is non-empty, so rows without a note keep
            // a single line at the 36 dp minimum height.
            if (r.item.note.isNotEmpty()) {
                Text(
                    r.item.note,
                    color = colors.ink3,
                    fontSize = 12.sp,
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .width(outboundColumnWidth),
        ) {
            // The icon is resolved on each composition of the row; unlike the label, it is not
            // cached in PolicyItem.
            val icon = resolveRouteIcon(bundle, r.item.outbound)
            // When hasSvg is false, neither the icon nor its spacer is drawn, so the label starts
            // at the column's leading edge.
            if (icon.hasSvg) {
                NodeIconView(icon, width = 14.dp, height = 14.dp)
                Spacer(Modifier.width(4.dp))
            }
            Text(
                r.description,
                color = colors.ink2,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/**
 * Draws the sheet's header icon from the profile's icon name. An entry with a non-empty code from
 * the view's icon table wins. Otherwise, the name "misc:pin" gets an inline SVG, and any other
 * name gets no icon. rememberSvgPainter can return null, in which case nothing is drawn either.
 */
@Composable
private fun PolicyIcon(view: BundleView, name: String) {
    val icon = view.icon(name)
    when {
        icon.code.isNotEmpty() -> NodeIconView(icon, width = 20.dp, height = 20.dp)
        name == "misc:pin" -> rememberSvgPainter(
            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 36 36\"><path fill=\"#BE1931\" d=\"M23.651 23.297 12.702 12.348l9.386-7.821 9.385 9.385z\"/><path fill=\"#DD2E44\" d=\"M34.6 13.912a4.42 4.42 0 0 1-6.255 0l-6.257-6.256a4.426 4.426 0 0 1 6.257-6.258L34.6 7.656a4.423 4.423 0 0 1 0 6.256\"/><path fill=\"#99AAB5\" d=\"M14 17.823S-.593 35.029.188 35.813 18.177 22 18.177 22z\"/><path fill=\"#DD2E44\" d=\"M25.215 27.991a4.423 4.423 0 0 1-6.258 0L8.009 17.041a4.425 4.425 0 0 1 6.258-6.256l10.948 10.949a4.424 4.424 0 0 1 0 6.257\"/></svg>"
        )?.let {
            Image(it, null, Modifier.size(20.dp), contentScale = ContentScale.Fit)
        }
    }
}

// 详情表 outbound 列:direct / block / 分组或策略 tag → 显示名
private fun resolveRouteLabel(bundle: ClientBundle, outbound: String): String = when (outbound) {
    "direct" -> bundle.directTag.ifEmpty { Localizer.translate("conn.direct") }
    "block" -> bundle.view.builtins.keys.firstOrNull { it != bundle.directTag }
        ?: Localizer.translate("route.exitReject")
    else -> bundle.view.groups.firstOrNull { it.tag == outbound }?.name?.takeIf { it.isNotBlank() }
        ?: bundle.view.policies.firstOrNull { it.tag == outbound }?.name?.takeIf { it.isNotBlank() }
        ?: outbound
}

/**
 * Resolves the outbound to a tag the same way resolveRouteLabel does. It then prefers a group's
 * icon, then a policy's icon, then the builtin code for that tag. If none is found, it returns an
 * empty NodeIcon, and RuleTableRow shows only text. Example: for "block" with builtin keys
 * [directTag, X], the tag is X, and view.builtins[X] is used if no group or policy has tag X.
 */
private fun resolveRouteIcon(bundle: ClientBundle, outbound: String): NodeIcon {
    val view = bundle.view
    val tag = when (outbound) {
        "direct" -> bundle.directTag
        "block" -> view.builtins.keys.firstOrNull { it != bundle.directTag } ?: ""
        else -> outbound
    }
    // The early return makes a group's icon win over a policy with the same tag; takeIf skips
    // groups whose icon string is empty.
    view.groups.firstOrNull { it.tag == tag }?.icon?.takeIf { it.isNotEmpty() }?.let { return view.icon(it) }
    // A policy with an empty icon string falls through to the builtins map rather than yielding a
    // blank icon.
    val builtinCode = view.policies.firstOrNull { it.tag == tag }?.icon?.takeIf { it.isNotEmpty() }
        ?: view.builtins[tag]
        ?: return NodeIcon()
    return view.icon(builtinCode)
}

/**
 * Only the listed types are translated through "custom.type.<type>" keys; any other type is shown
 * as its raw string, so a new type needs both an entry here and a matching translation key.
 */
private fun ruleTypeLabel(type: String): String = when (type) {
    "domainSuffix", "domain", "ipCidr", "geosite", "port", "geoip", "domainKeyword", "ruleUrl", "ruleset" ->
        Localizer.translate("custom.type.$type")
    else -> type
}
