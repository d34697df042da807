/*
 * Renders one lazy-list row showing the localized "conn.notRunning" message as small muted text,
 * in the theme's ink3 color at 14 sp with 4 dp padding.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

class NotRunningItem(private val colors: WfColors) {

    @Composable
    fun renderNotRunningText(scope: LazyItemScope) {
        // The message is looked up by key through Localizer each time this composes.
        Text(text = Localizer.translate("conn.notRunning"), modifier = Modifier.padding(4.dp), color = colors.ink3, fontSize = 14.sp)
    }
}
