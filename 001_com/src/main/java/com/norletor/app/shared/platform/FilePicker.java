/*
 * Asks the platform to choose a file and passes the resulting string to onPicked.
 */
package com.norletor.app.shared.platform;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface FilePicker {
    void pick(@NotNull Function1<? super String, Unit> onPicked);
}
