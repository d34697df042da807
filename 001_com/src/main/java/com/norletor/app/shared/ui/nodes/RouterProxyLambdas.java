/*
 * Holds four shared composable lambdas, each built once in the static initializer by wrapping one
 * stateless RouterProxyLambda singleton and exposed through its getter. All four render the same
 * thing, a call to RouterProxiesKt.showEmpty, so any of them fits a Function2<Composer, Integer,
 * Unit> content slot.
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
   private static Function2<Composer, Integer, Unit> secondLambda;
   @NotNull
   private static Function2<Composer, Integer, Unit> thirdLambda;
   @NotNull
   private static Function2<Composer, Integer, Unit> fourthLambda;

   @NotNull
   public final Function2<Composer, Integer, Unit> getFirstLambda() {
      return firstLambda;
   }

   @NotNull
   public final Function2<Composer, Integer, Unit> getSecondLambda() {
      return secondLambda;
   }

   @NotNull
   public final Function2<Composer, Integer, Unit> getThirdLambda() {
      return thirdLambda;
   }

   @NotNull
   public final Function2<Composer, Integer, Unit> getFourthLambda() {
      return fourthLambda;
   }

   static {
      // Each integer is the lambda's key, the same number its render method passes to
      // traceEventStart; false marks the wrapper as untracked, so it is fixed once built.
      firstLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(-777513966, false, RouterProxyLambda1.INSTANCE);
      secondLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(1967332741, false, RouterProxyLambda2.INSTANCE);
      thirdLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(1450587477, false, RouterProxyLambda3.INSTANCE);
      fourthLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(1334936966, false, RouterProxyLambda4.INSTANCE);
   }
}
