/*
 * Tells composable code whether the desktop system is in dark mode by reading the current value of
 * SystemThemeMonitor's dark-mode state inside a replace group.
 */
package com.norletor.app.shared.ui.theme;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import org.jetbrains.annotations.Nullable;

// Kotlin source file: SystemTheme.desktop.kt
public final class SystemThemeKt {
   @Composable
   public static final boolean isSystemInDarkTheme(@Nullable Composer $composer, int $changed) {
      $composer.startReplaceGroup(-1591019096);
      ComposerKt.sourceInformation($composer, "C(systemInDarkTheme):SystemTheme.desktop.kt#tnhbwv");
      if (ComposerKt.isTraceInProgress()) {
         ComposerKt.traceEventStart(-1591019096, $changed, -1, "com.norletor.app.shared.ui.theme.systemInDarkTheme (SystemTheme.desktop.kt:31)");
      }

      boolean isDark = ((Boolean)SystemThemeMonitor.INSTANCE.getDarkModeState().getValue()).booleanValue();
      if (ComposerKt.isTraceInProgress()) {
         ComposerKt.traceEventEnd();
      }

      // The trace ends first and the group is then closed, matching startReplaceGroup before the
      // boolean is returned.
      $composer.endReplaceGroup();
      return isDark;
   }
}
