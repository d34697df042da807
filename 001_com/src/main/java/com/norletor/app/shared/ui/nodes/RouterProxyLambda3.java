/*
 * Parameterless composable content that calls RouterProxiesKt.showEmpty; RouterProxyLambdas wraps
 * its INSTANCE. invoke casts the first argument to Composer and unboxes the second as the changed
 * flags before delegating to render.
 */
package com.norletor.app.shared.ui.nodes;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class RouterProxyLambda3 implements Function2 {

	public static final RouterProxyLambda3 INSTANCE = new RouterProxyLambda3();

	RouterProxyLambda3() {
	}

	@Composable
	@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
	public final void render(Composer $composer, int $changed) {

		ComposerKt.sourceInformation($composer, "C883@40286L9:RouterProxies.kt#tqnnhj");
		if (($changed & 3) == 2) {
            if ($composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
        }

		// The trace start and end calls are both gated on isTraceInProgress, so they stay paired
		// and cost nothing when no trace is running.
		if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1450587477, $changed, -1,
                    "com.norletor.app.shared.ui.nodes.ComposableSingletons$RouterProxiesKt.lambda$1450587477.<anonymous> (RouterProxies.kt:883)");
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
