/*
 * Reports, as a suspending call, the result of HelperInstaller.isBundleStale() for the given
 * installer.
 */
package com.norletor.app.desktop

import kotlinx.coroutines.CoroutineScope

internal class IsInApplications(private val installer: HelperInstaller) {
    suspend fun invoke(scope: CoroutineScope): Boolean = installer.isBundleStale()
}
