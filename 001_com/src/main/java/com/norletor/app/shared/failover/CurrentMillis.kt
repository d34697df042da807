/*
 * Supplies the current time in milliseconds as a plain function value, delegating to TimeUtils.
 */
package com.norletor.app.shared.failover

import com.norletor.app.shared.platform.TimeUtils

internal object CurrentMillis : () -> Long {
    override operator fun invoke(): Long = TimeUtils.currentMillis()
}
