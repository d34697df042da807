/*
 * Registers onLine to receive log text as strings.
 */
package com.norletor.app.shared.platform;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface LogSource {
    void observeLog(@NotNull Function1<? super String, Unit> onLine);
}
