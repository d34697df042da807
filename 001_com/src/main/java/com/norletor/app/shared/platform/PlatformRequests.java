/*
 * Suspending request for an AppRelease that reports UpdateDownloadProgress to onProgress while
 * running and completes with a string; reset takes nothing and returns nothing.
 */
package com.norletor.app.shared.platform;

import com.norletor.app.shared.update.AppRelease;
import com.norletor.app.shared.update.UpdateDownloadProgress;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlatformRequests {
    @Nullable
    Object request(@NotNull AppRelease release, @NotNull Function1<? super UpdateDownloadProgress, Unit> onProgress, @NotNull Continuation<? super String> $completion);

    void reset();
}
