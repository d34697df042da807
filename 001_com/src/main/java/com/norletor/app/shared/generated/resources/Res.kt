/*
 * The string resources the sheets read through stringResource, written in the form the compose
 * resources Gradle plugin would generate. Each accessor builds a StringResource whose items point
 * at one line of a strings.commonMain.cvr file under
 * composeResources/com.norletor.app.shared.generated.resources/: the default values and a "zh"
 * variant. A line reads "string|<key>|<base64 text>", and each item gives that line's byte offset
 * and length in its file.
 */
@file:OptIn(InternalResourceApi::class)

package com.norletor.app.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/** Receiver of the resource accessors; [string] holds the string ones. */
object Res {
    object string
}

private const val valuesPath = "composeResources/com.norletor.app.shared.generated.resources/values/strings.commonMain.cvr"
private const val valuesZhPath = "composeResources/com.norletor.app.shared.generated.resources/values-zh/strings.commonMain.cvr"

/** "Cancel": the sheet's secondary button. */
val Res.string.button_cancel: StringResource by lazy {
    StringResource(
        "string:button_cancel", "button_cancel",
        setOf(
            ResourceItem(setOf(), valuesPath, 0, 29),
            ResourceItem(setOf(LanguageQualifier("zh")), valuesZhPath, 0, 29),
        )
    )
}

/** "Confirm": the sheet's primary button when the caller gives no label. */
val Res.string.button_confirm: StringResource by lazy {
    StringResource(
        "string:button_confirm", "button_confirm",
        setOf(
            ResourceItem(setOf(), valuesPath, 30, 34),
            ResourceItem(setOf(LanguageQualifier("zh")), valuesZhPath, 30, 30),
        )
    )
}
