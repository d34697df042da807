/*
 * Renders one lazy-list row with the localized "conn.empty" message, styled as 14 sp ink3 text
 * with 4 dp padding.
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

class EmptyItem(private val colors: WfColors) {

    @Composable
    fun renderEmptyText(scope: LazyItemScope) {
        // The text comes from Localizer by key each time this row composes.
        Text(text = Localizer.translate("conn.empty"), modifier = Modifier.padding(4.dp), color = colors.ink3, fontSize = 14.sp)
    }
}
