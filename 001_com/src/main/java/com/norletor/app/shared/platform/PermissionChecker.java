/*
 * Suspending check that completes with whether a permission is granted.
 */
package com.norletor.app.shared.platform;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PermissionChecker {
    @Nullable
    Object isGranted(@NotNull Continuation<? super Boolean> $completion);
}
