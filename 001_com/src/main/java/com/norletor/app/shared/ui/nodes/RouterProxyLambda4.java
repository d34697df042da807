/*
 * Composable body that shows the empty state through RouterProxiesKt.showEmpty, handed out as a
 * shared wrapper by RouterProxyLambdas. invoke turns the generic two-argument call into a typed
 * render call and always returns Unit.
 */
package com.norletor.app.shared.ui.nodes;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class RouterProxyLambda4 implements Function2 {

	public static final RouterProxyLambda4 INSTANCE = new RouterProxyLambda4();

	RouterProxyLambda4() {
	}

	@Composable
	@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
	public final void render(Composer $composer, int $changed) {

		ComposerKt.sourceInformation($composer, "C889@40720L9:RouterProxies.kt#tqnnhj");
		// Skips the body only when both hold: the flags report no change and the composer is
		// skipping; otherwise it renders, for example on first composition.
		if (($changed & 3) == 2) {
            if ($composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
        }

		if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1334936966, $changed, -1,
                    "com.norletor.app.shared.ui.nodes.ComposableSingletons$RouterProxiesKt.lambda$1334936966.<anonymous> (RouterProxies.kt:889)");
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
