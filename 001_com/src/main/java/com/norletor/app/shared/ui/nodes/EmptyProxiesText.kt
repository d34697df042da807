/*
 * Renders the placeholder line for an empty subscription list as small muted text.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

/**
 * List item shown when there are no subscriptions.
 */
internal class EmptyProxiesText(
    private val colors: WfColors,
) {
    /**
     * Takes a LazyItemScope, so it is meant to be called from inside a lazy list's item content.
     */
    @Composable
    fun EmptyProxiesText(scope: LazyItemScope) {
        // The text is looked up through the Localizer key at call time and tinted with the theme's
        // ink3 colour.
        Text(
            text = Localizer.translate("proxies.subsEmpty"),
            modifier = Modifier.padding(4.dp),
            color = colors.ink3,
            fontSize = 13.sp,
        )
    }
}
