/*
 * Desktop StatusBarIcons composable that emits no UI. It only opens a restart group, traces when
 * tracing is on, and registers itself to run again with the same argument when recomposition
 * restarts it.
 */
package com.norletor.app.shared.ui.components;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;

import kotlin.Unit;

import org.jetbrains.annotations.Nullable;

public final class StatusBarIconsKt {
    @Composable
    public static final void StatusBarIcons(boolean dark, @Nullable Composer composer, int changed) {
        // The restart group must be closed by endRestartGroup below on every path, skipped or not,
        // or the composer's group stack falls out of balance.
        Composer $composer = composer.startRestartGroup(1507310710);
        ComposerKt.sourceInformation($composer, "C(StatusBarIcons):StatusBarIcons.desktop.kt#qme1ea");
        // Bit 0 of changed forces the body to run; without it, the body runs only when the
        // composer is not skipping.
        if ((changed & 1) != 0 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1507310710, changed, -1,
                        "com.norletor.app.shared.ui.components.StatusBarIcons (StatusBarIcons.desktop.kt:6)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        ScopeUpdateScope endRestartGroup = $composer.endRestartGroup();
        if (endRestartGroup != null) {
            // The restart lambda is registered only when the group can restart, and it replays the
            // captured dark and changed values on each restart.
            endRestartGroup.updateScope((nextComposer, nextFlags) -> rerenderStatusBarIcons(dark, changed, (Composer) nextComposer, ((Integer) nextFlags).intValue()));
        }
    }

    private static final Unit rerenderStatusBarIcons(boolean dark, int changed, Composer composer, int flags) {
        // Setting bit 0 with changed | 1 makes a restarted call pass the force check above; for
        // example, changed 0 becomes 1 before updateChangedFlags processes it.
        StatusBarIcons(dark, composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
        return Unit.INSTANCE;
    }
}
