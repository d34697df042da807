/*
 * Draws the settings card where the user picks the app routing mode and opens the app picker. It
 * reads the selected apps and the mode from the settings store's appData state. It also loads the
 * installed package names from ImageProvider. From these two sources it derives a count and an
 * enabled flag for the hint. Mode taps go back through ConfigImporter, and the caller's onClick
 * handles the picker.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.platform.ImageProvider
import com.norletor.app.shared.resources.Resource
import com.norletor.app.shared.resources.createChevronRight
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSegmented
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * The app-routing card: the apps-mode segment (include/exclude) with its hint,
 * and the entry that opens the app picker. Once the installed apps are known,
 * the shown count only includes selected apps that are still installed;
 * `enabled` is true when that count is positive and the provider supports it.
 */
@Composable
private fun AppRoutingCard(
  settings: ConfigImporter,
  provider: ImageProvider,
  onClick: () -> Unit,
) {
  val colors = AppTheme.getColors()

  // collectAsState recomposes the card whenever appData emits, so count, segment and hint follow
  // the store.
  val appData by settings.settingsStore.appData.collectAsState()

  // The state starts as null and is filled once, when the card enters composition, with a set of
  // package names that removes duplicates.
  val installed by produceState<Set<String>?>(null) {
    value = provider.listImages().map { it.packageName }.toSet()
  }

  // While installed is still null, every selected app counts. Afterwards, with three selected and
  // two of them installed, count is 2.
  val count =
    appData.selectedApps.count { pkg -> installed?.contains(pkg) ?: true }

  // isSupported is only re-run when appsMode or count changes.
  val enabled =
    remember(appData.appsMode, count) {
      count > 0 && provider.isSupported()
    }

  ObCard {
    Text(
      Localizer.translate("apps.title"),
      color = colors.ink,
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold,
    )
    // The segment shows appData.appsMode, so a tap appears only after appData emits the new mode.
    ObSegmented(
      options =
        listOf(
          "include" to Localizer.translate("apps.include"),
          "exclude" to Localizer.translate("apps.exclude"),
        ),
      selected = appData.appsMode,
      onSelect = settings::setAppsMode,
    )
    SettingHint(Localizer.translate("apps.hint")) {
      AppRoutingHint(enabled)
    }
    CardDivider()
    Row(
      modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        Localizer.translate("apps.choose"),
        modifier = Modifier.weight(1f),
        color = colors.ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
      )
      // The filtered count fills the "n" placeholder.
      Text(
        Localizer.format("apps.count", "n" to count),
        color = colors.success,
        fontSize = 14.5.sp,
      )
      ObIcon(
        Resource.createChevronRight(),
        modifier = Modifier.padding(start = 6.dp).size(18.dp),
        tint = colors.success,
      )
    }
  }
}
