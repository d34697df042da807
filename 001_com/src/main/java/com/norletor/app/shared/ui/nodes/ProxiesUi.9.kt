/*
 * Draws proxy names as rows of round dots and sends user actions to the callbacks given at
 * construction. The class holds no state of its own: its maps are Compose SnapshotStateMap
 * instances, so writes such as setPenState's trigger recomposition of any reader. Dots highlights
 * the entry equal to current and sends taps to its onClick only when clickEnabled is true. The
 * small helper methods each forward to one callback, sometimes reordering or fixing arguments.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.model.ViewSubscription

/**
 * clickEnabled gates every dot's clickable modifier and the onSelect call in notifyIfEnabled, but
 * not the other helpers.
 */
private class ProxiesUi(
    private val clickEnabled: Boolean,
    private val names: List<String>,
    private val timedNames: List<Pair<List<String>, Long>>,
    private val flags: SnapshotStateMap<String, Boolean>,
    private val attributes: SnapshotStateMap<String, Map<String, String>>,
    private val penStates: SnapshotStateMap<String, Boolean>,
    private val marks: SnapshotStateMap<String, Boolean>,
    private val onSelect: (String) -> Unit,
    private val onPairSelected: (String, String) -> Unit,
    private val onAddItem: (String, String, List<String>) -> Unit,
    private val onAction2: (String, String, String?) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onAction3: (String) -> Unit,
) {

    /**
     * Lays out one dot per item, wrapping onto new lines as width runs out, with 4dp gaps both
     * ways.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun Dots(
        items: List<String>,
        name: String,
        group: Boolean,
        onClick: (String) -> Unit,
        current: String? = null,
    ) {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (group) 14.dp else 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // With current left null, no dot is selected, because nodeName is a non-null String
            // and never equals null.
            items.forEach { nodeName ->
                val selected = nodeName == current
                val color = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.outline
                }
                // A selected dot is 32dp with a 4dp shadow tinted by the primary colour at 45% and
                // 55% alpha. Other dots are 16dp with no elevation and use the outline colour.
                Box(
                    modifier = Modifier
                        .shadow(
                            elevation = if (selected) 4.dp else 0.dp,
                            shape = CircleShape,
                            ambientColor = color.copy(
                                alpha = 0.45f,
                            ),
                            spotColor = color.copy(
                                alpha = 0.55f,
                            ),
                        )
                        .size(
                            if (selected) 32.dp else 16.dp,
                        )
                        .background(
                            color = color,
                            shape = CircleShape,
                        )
                        .then(
                            if (clickEnabled) {
                                // When clickEnabled is false, the plain Modifier adds nothing, so
                                // the dot draws but ignores taps.
                                Modifier.clickable { onClick(nodeName) }
                            } else {
                                Modifier
                            },
                        ),
                ) {
                    // Only the selected dot shows a white 16dp check mark centred inside its 32dp
                    // circle.
                    if (selected) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(
                                16.dp,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * The callback receives payload second and value third, so the argument order differs from
     * this method's parameter order.
     */
    private fun emitAction(
        key: String,
        value: String,
        payload: String,
    ) = onAction2(key, payload, value)

    /**
     * Passes null as the third argument, which separates it from emitAction's full form.
     */
    private fun emitPartial(
        key: String,
        value: String,
    ) = onAction2(key, value, null)

    /**
     * Unlike notifySelected and notifyClicked, this one calls onSelect only while clickEnabled is
     * true.
     */
    private fun notifyIfEnabled(key: String) {
        if (clickEnabled) {
            onSelect(key)
        }
    }

    private fun delegate(key: String) = toggleExpanded(key)

    private fun notifyRemoved(key: String) = onDelete(key)

    private fun notifySelected(key: String) = onSelect(key)

    private fun setPenState(
        key: String,
        group: Int,
        expand: Boolean,
    ) {
        // Stores the inverse of expand under a composite key. For example, key "a", group 2,
        // expand true gives penStates["pen:a:2"] = false.
        penStates["pen:$key:$group"] = !expand
    }

    private fun notifyClicked(key: String) = onSelect(key)

    // Selects the node's target when it has one, otherwise adds its single proxy.
    private fun dispatchNode(
        group: ProxyNode,
        key: String,
        value: String,
    ) {
        // When the target is present, let returns onSelect's Unit result, which is non-null, so
        // the elvis branch and linkProxy are skipped.
        group.excludeFilter()?.let { target ->
            onSelect(target)
        } ?: group.linkProxy()?.let { provider ->
            onAddItem(key, value, listOf(provider))
        }
    }

    private fun notifyListAction(
        key: String,
        value: List<String>,
    ) {
        // The same key is passed as both the first and second argument, along with the whole list.
        onAddItem(key, key, value)
    }

    /**
     * Only the subscription's id reaches onAction3.
     */
    private fun notifyUnsubscribed(subscription: ViewSubscription) = onAction3(
        subscription.id,
    )

    /**
     * Forwards both strings to onPairSelected in the same order they arrive.
     */
    private fun notifyPair(
        key: String,
        value: String,
    ) = onPairSelected(key, value)
}
