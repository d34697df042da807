/*
 * Holds a list of strings and the theme colours so that each entry can be drawn by index as 14sp
 * monospace text in ink.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.theme.WfColors

class LazyFontItem(private val items: List<String>, private val colors: WfColors) {
    @Composable
    fun LazyItemScope.LazyFontItem(index: Int) {
        Text(
            items[index],
            color = colors.ink,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
