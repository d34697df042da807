/*
 * Holds one stateless pointer handler whose tap detector does nothing, so taps on the dropdown
 * panel stop there instead of dismissing it.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 吞掉菜单面板上的点击，使其不触发外层的关闭手势。 */
internal object NoOpTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
