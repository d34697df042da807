/*
 * Desktop concentricCornerRadius composable. It opens and closes a replace group, traces when
 * enabled, and always returns null whatever base is, so callers receive no radius.
 */
package com.norletor.app.shared.ui.components;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.unit.Dp;

import org.jetbrains.annotations.Nullable;

public final class DisplayCornersKt {
    @Composable
    @Nullable
    public static final Dp concentricCornerRadius(float base, @Nullable Composer composer, int changed) {
        // The replace group is balanced by endReplaceGroup before the return; an early exit
        // between the two would leave the composer's groups unbalanced.
        composer.startReplaceGroup(645238821);
        ComposerKt.sourceInformation(composer, "C(concentricCornerRadius)P(0:c#ui.unit.Dp):DisplayCorners.desktop.kt#qme1ea");
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(645238821, changed, -1, "com.norletor.app.shared.ui.components.concentricCornerRadius (DisplayCorners.desktop.kt:7)");
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        composer.endReplaceGroup();
        // Null is the only result, so callers must supply their own Dp when they use it.
        return null;
    }
}
