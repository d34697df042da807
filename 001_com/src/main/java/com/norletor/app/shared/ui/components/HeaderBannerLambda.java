/*
 * Render body behind the header banner lambda. It draws nothing, emits trace events only when
 * tracing is on, and skips its group when Compose reports no change.
 */
package com.norletor.app.shared.ui.components;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class HeaderBannerLambda implements Function2 {
    public static final HeaderBannerLambda INSTANCE = new HeaderBannerLambda();

    @Composable
    public final void render(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C:Headers.kt#qme1ea");
        // The group is skipped only when the low two bits of changed equal 2 and the composer is
        // skipping. Values 0, 1 or 3 always enter the body.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1809957249, changed, -1, "com.norletor.app.shared.ui.components.ComposableSingletons$HeadersKt.lambda$-1809957249.<anonymous> (Headers.kt:68)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    /**
     * Function2 entry point that Compose calls. It unboxes the flags from any Number and returns
     * Unit, because the render yields no value.
     */
    @Override
    public Object invoke(Object composer, Object changed) {
        render((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
