/*
 * Renders the localized apps footer as a small muted caption with horizontal padding, drawn as a
 * lazy-list item.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

private class AppsFooterText(private val colors: WfColors) {

  @Composable
  fun renderItem(scope: LazyItemScope) {
    // The key is looked up on each composition rather than stored.
    Text(
      Localizer.translate("apps.footer"),
      Modifier.padding(horizontal = 4.dp),
      color = colors.ink3,
      fontSize = 12.sp,
    )
  }
}
