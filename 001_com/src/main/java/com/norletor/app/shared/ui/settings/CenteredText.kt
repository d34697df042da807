/*
 * Renders one fixed string as a full-width, centred, muted line with vertical padding, drawn as a
 * lazy-list item.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.theme.WfColors

private class CenteredText(private val colors: WfColors, private val text: String) {

  @Composable
  fun renderItem(scope: LazyItemScope) {
    // fillMaxWidth gives the text the whole row's width; without it TextAlign.Center would have no
    // spare room to centre within.
    Text(
      text,
      Modifier.fillMaxWidth().padding(vertical = 24.dp),
      color = colors.ink3,
      fontSize = 13.sp,
      textAlign = TextAlign.Center,
    )
  }
}
