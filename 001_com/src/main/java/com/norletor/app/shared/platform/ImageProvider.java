/*
 * Platform source of installed apps and their images: isSupported says whether it can be used,
 * listImages completes with InstalledApp entries, and loadImage completes with an ImageBitmap for
 * a package name.
 */
package com.norletor.app.shared.platform;

import androidx.compose.ui.graphics.ImageBitmap;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ImageProvider {
    boolean isSupported();

    @Nullable
    Object listImages(@NotNull Continuation<? super List<InstalledApp>> $completion);

    @Nullable
    Object loadImage(@NotNull String packageName, @NotNull Continuation<? super ImageBitmap> $completion);
}
