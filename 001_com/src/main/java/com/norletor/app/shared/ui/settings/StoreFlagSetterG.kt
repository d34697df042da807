/*
 * Passes the boolean straight to the data store's setFlag18, unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.store.AppDataStore

class StoreFlagSetterG(private val target: AppDataStore) {
    fun apply(z: Boolean) { target.setFlag18(z) }
}
