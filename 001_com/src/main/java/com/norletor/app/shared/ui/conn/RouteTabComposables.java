/*
 * Singleton that keeps one remembered composable lambda for the route tab. It is built from
 * RouteTabLambda under a fixed key and handed out through the getter.
 */
package com.norletor.app.shared.ui.conn;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class RouteTabComposables {
    @NotNull
    public static final RouteTabComposables INSTANCE = new RouteTabComposables();
    /**
     * The key equals the trace key used in RouteTabLambda, and false marks the lambda as
     * untracked.
     */
    @NotNull
    private static Function2<Composer, Integer, Unit> routeTabLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(1314179827, false, RouteTabLambda.INSTANCE);

    @NotNull
    public final Function2<Composer, Integer, Unit> getRouteTabLambda() {
        return routeTabLambda;
    }
}
