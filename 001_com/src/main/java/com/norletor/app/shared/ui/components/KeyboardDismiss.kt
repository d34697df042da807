/*
 * Shares one holder through composition: fields marked with keyboardField report focus and window
 * bounds to it, and a dismissKeyboard container reads it to hide the keyboard on outside taps.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

private fun createKeyboardHolder(): DropTargetHolder = DropTargetHolder()

internal val LocalKeyboardHolder: ProvidableCompositionLocal<DropTargetHolder> =
    staticCompositionLocalOf { createKeyboardHolder() }

fun Modifier.keyboardField(): Modifier = composed { KeyboardFieldComposable.instance(this) }

fun Modifier.dismissKeyboard(): Modifier = composed { DismissKeyboardComposable.instance(this) }
