/*
 * Holds the shared composable lambda, built once in the static initializer by wrapping the
 * stateless RouterProxyLambda1 singleton and exposed through its getter. It renders a call to
 * RouterProxiesKt.showEmpty, so it fits a Function2<Composer, Integer, Unit> content slot.
 */
package com.norletor.app.shared.ui.nodes;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

// Kotlin source file: RouterProxies.kt
public final class RouterProxyLambdas {
   @NotNull
   public static final RouterProxyLambdas INSTANCE = new RouterProxyLambdas();
   @NotNull
   private static Function2<Composer, Integer, Unit> firstLambda;

   @NotNull
   public final Function2<Composer, Integer, Unit> getFirstLambda() {
      return firstLambda;
   }

   static {
      // The integer is the lambda's key, the same number its render method passes to
      // traceEventStart; false marks the wrapper as untracked, so it is fixed once built.
      firstLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(-777513966, false, RouterProxyLambda1.INSTANCE);
   }
}
