/*
 * Renders one lazy-list row with the localized "conn.noMatch" message, using the same 14 sp ink3
 * text and 4 dp padding as the other status rows.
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

class NoMatchItem(private val colors: WfColors) {

    @Composable
    fun renderNoMatchText(scope: LazyItemScope) {
        // The key is resolved through Localizer each time this row composes.
        Text(text = Localizer.translate("conn.noMatch"), modifier = Modifier.padding(4.dp), color = colors.ink3, fontSize = 14.sp)
    }
}
