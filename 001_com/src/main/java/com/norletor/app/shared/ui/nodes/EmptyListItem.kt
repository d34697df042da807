/*
 * Shows the localized empty-list message as a padded, muted text item when the selected profile
 * has no nodes or no profile is selected; its colour comes from the theme colours passed in at
 * construction.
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

public class EmptyListItem(private val colors: WfColors) {
    @Composable
    public fun emptyListText(scope: LazyItemScope) {
        Text(
            text = Localizer.translate("nodes.empty"),
            modifier = Modifier.padding(4.dp),
            color = colors.ink3,
            fontSize = 14.sp,
        )
    }
}
