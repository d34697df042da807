/*
 * Singleton holding two remembered composable lambdas, the header banner and the header card. Each
 * wraps a stateless render object under a fixed key, so Compose reuses the same instance across
 * recompositions. Callers reach them only through the getters.
 */
package com.norletor.app.shared.ui.components;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class HeadersComposables {
    @NotNull
    public static final HeadersComposables INSTANCE = new HeadersComposables();
    /**
     * This key matches the one HeaderBannerLambda traces with, and false marks the lambda as
     * untracked.
     */
    @NotNull
    private static Function2<Composer, Integer, Unit> headerBannerLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(-1809957249, false, HeaderBannerLambda.INSTANCE);
    @NotNull
    private static Function2<Composer, Integer, Unit> headerCardLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(197691698, false, HeaderCardLambda.INSTANCE);

    @NotNull
    public final Function2<Composer, Integer, Unit> getHeaderBannerLambda() {
        return headerBannerLambda;
    }

    @NotNull
    public final Function2<Composer, Integer, Unit> getHeaderCardLambda() {
        return headerCardLambda;
    }
}
