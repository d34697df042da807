/*
 * Render body of the route tab lambda. It draws nothing, emits trace events when tracing is on,
 * and respects Compose's skip signal.
 */
package com.norletor.app.shared.ui.conn;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class RouteTabLambda implements Function2 {
    public static final RouteTabLambda INSTANCE = new RouteTabLambda();

    @Composable
    public final void render(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C:RouteTab.kt#xekw3o");
        // Skips only for changed & 3 == 2 while the composer is skipping; for example, changed 3
        // or 0 always runs the traced body.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1314179827, changed, -1, "com.norletor.app.shared.ui.conn.ComposableSingletons$RouteTabKt.lambda$1314179827.<anonymous> (RouteTab.kt:527)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    /**
     * Compose invokes this through Function2. The flags arrive boxed as a Number and are unboxed
     * before render, and Unit is returned since nothing is produced.
     */
    @Override
    public Object invoke(Object composer, Object changed) {
        render((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
