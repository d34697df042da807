/*
 * Content of a parameterless composable lambda that draws the empty state through
 * RouterProxiesKt.showEmpty. RouterProxyLambdas wraps the single INSTANCE, and invoke adapts the
 * untyped Function2 call by casting the composer, unboxing the changed flags and returning Unit.
 */
package com.norletor.app.shared.ui.nodes;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class RouterProxyLambda1 implements Function2 {

	public static final RouterProxyLambda1 INSTANCE = new RouterProxyLambda1();

	RouterProxyLambda1() {
	}

	@Composable
	@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
	public final void render(Composer $composer, int $changed) {

		ComposerKt.sourceInformation($composer, "C826@37373L9:RouterProxies.kt#tqnnhj");
		// The low two bits of $changed equal to 2 mean the caller reports no change; if the
		// composer is also skipping, the existing group is kept and the body does not run.
		if (($changed & 3) == 2) {
            if ($composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
        }

		if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-777513966, $changed, -1,
                    "com.norletor.app.shared.ui.nodes.ComposableSingletons$RouterProxiesKt.lambda$-777513966.<anonymous> (RouterProxies.kt:826)");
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
