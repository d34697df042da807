/*
 * Render body behind the header card lambda. It produces no UI, only trace events while tracing
 * runs, and it honours Compose's request to skip.
 */
package com.norletor.app.shared.ui.components;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class HeaderCardLambda implements Function2 {
    public static final HeaderCardLambda INSTANCE = new HeaderCardLambda();

    @Composable
    public final void render(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C:Headers.kt#qme1ea");
        // With changed & 3 equal to 2 and skipping allowed, control goes to skipToGroupEnd. Any
        // other flag value runs the body.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(197691698, changed, -1, "com.norletor.app.shared.ui.components.ComposableSingletons$HeadersKt.lambda$197691698.<anonymous> (Headers.kt:126)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    /**
     * Adapts the untyped Function2 call to render by casting the composer and reading the flags as
     * an int.
     */
    @Override
    public Object invoke(Object composer, Object changed) {
        render((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
