/*
 * Supplies the current time in milliseconds as a plain function value, delegating to currentMillis.
 */
package com.norletor.app.shared.failover

import com.norletor.app.shared.platform.currentMillis

internal object CurrentMillis : () -> Long {
    override operator fun invoke(): Long = currentMillis()
}
