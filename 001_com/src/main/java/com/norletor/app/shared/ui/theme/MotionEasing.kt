/*
 * Shared easing curves and a spring factory for UI motion.
 */
package com.norletor.app.shared.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/** UI 缓动与弹簧常量。 */
internal object MotionEasing {
    /** ease-out：起步快、收尾轻。 */
    val decelerateEasing = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

    /** cubic-bezier(0.32,0.72,0,1)：起步陡、尾部几乎不拖。 */
    val fastOutEasing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

    /**
     * Builds a new no-bounce spring with stiffness 700 on each call, typed so it can animate any
     * value type.
     */
    fun <T> createSpring(): SpringSpec<T> = spring(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = 700f,
    )
}
