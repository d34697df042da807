/*
 * Draws one log line as plain 14sp text in ink3, padded 4dp, for use as a lazy-list item.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.theme.WfColors

/**
 * Text and colors are fixed at construction, and each call to invoke draws them the same way.
 */
internal class LogListItem(
    private val colors: WfColors,
    private val text: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = text,
            modifier = Modifier.padding(4.dp),
            color = colors.ink3,
            fontSize = 14.sp,
        )
    }
}
