/*
 * Appends list cards for whichever section is selected, and holds small helpers for callbacks,
 * rounding, count labels and clearing a search. The shared expandedStates map is Compose snapshot
 * state, so reading it in composition ties recomposition to its changes.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.addCards
import com.norletor.app.shared.ui.theme.AppPalette
import com.norletor.app.shared.ui.theme.StatusColors
import kotlin.math.roundToLong

val expandedStates: SnapshotStateMap<String, Boolean> = androidx.compose.runtime.mutableStateMapOf()

private val statusColor = StatusColors.color

private val alertColor = Color(0xFFFF5861)

/**
 * 按当前分区（"policies" / "groups" / 其余为订阅）把卡片追加到 LazyListScope。
 */
private fun LazyListScope.addCards(
    groups: List<String>,
    next: List<String>,
    subs: List<ViewSubscription>,
    section: MutableState<String>,
    scope: ProxiesUi,
    palette: AppPalette,
) {
    when (section.value) {
        "policies" ->
            for (name in groups) addCards("c:$name", scope.card(name, true))
        "groups" ->
            for (name in next) addCards("c:$name", scope.card(name, false))
        else -> {
            if (subs.isEmpty()) {
                // An empty subscription list gets one fixed-key placeholder item instead of cards.
                item(key = "subs-empty") { EmptyProxiesText(palette) }
            } else {
                // This is reached only with a non-empty list, since maxOf throws on an empty one;
                // totals 10 and 40 give every card the max 40.
                val max = subs.maxOf { it.total }
                for (sub in subs) addCards("sub:${sub.id}", scope.sub(sub, max))
            }
        }
    }
}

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
