/*
 * Composable lambda body whose only content is RouterProxiesKt.showEmpty, shared through
 * RouterProxyLambdas. invoke is the Function2 entry point, unboxing the Integer flags and
 * returning Unit after render.
 */
package com.norletor.app.shared.ui.nodes;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class RouterProxyLambda2 implements Function2 {

	public static final RouterProxyLambda2 INSTANCE = new RouterProxyLambda2();

	RouterProxyLambda2() {
	}

	@Composable
	@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
	public final void render(Composer $composer, int $changed) {

		ComposerKt.sourceInformation($composer, "C879@40092L9:RouterProxies.kt#tqnnhj");
		// When the masked flags equal 2 and the composer is skipping, skipToGroupEnd reuses the
		// previous output and render returns before any tracing.
		if (($changed & 3) == 2) {
            if ($composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
        }

		if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1967332741, $changed, -1,
                    "com.norletor.app.shared.ui.nodes.ComposableSingletons$RouterProxiesKt.lambda$1967332741.<anonymous> (RouterProxies.kt:879)");
        }

		RouterProxiesKt.showEmpty($composer, 0);

		if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
	}

	@Override
	public Object invoke(Object $composer, Object $changed) {
		this.render((Composer) $composer, ((Number) $changed).intValue());
		return Unit.INSTANCE;
	}
}
