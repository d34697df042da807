/*
 * Renders a small muted caption for the apps page, with wording chosen by the stored apps mode
 * read from the given State.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.store.AppData
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

private class AppsModeLabel(private val colors: WfColors, private val appState: State<AppData>) {

  @Composable
  fun renderItem(scope: LazyItemScope) {
    // Reading appState.value during composition subscribes this item, so it recomposes when the
    // mode changes; any mode other than "include", including unknown ones, picks the exclude
    // wording.
    val text =
      Localizer.translate(
        if (appState.value.appsMode == "include") "apps.pageInclude" else "apps.pageExclude")
    Text(
      text,
      Modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
      color = colors.ink3,
      fontSize = 12.sp,
    )
  }
}
