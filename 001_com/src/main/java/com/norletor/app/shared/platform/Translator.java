/*
 * Suspending text conversion: localize takes text and completes with a string.
 */
package com.norletor.app.shared.platform;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Translator {
    @Nullable
    Object localize(@NotNull String text, @NotNull Continuation<? super String> $completion);
}
