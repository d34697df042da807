/*
 * Passes the boolean straight to the data store's setFlag17, unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.store.AppDataStore

class StoreFlagSetterF(private val target: AppDataStore) {
    fun apply(z: Boolean) { target.setFlag17(z) }
}
