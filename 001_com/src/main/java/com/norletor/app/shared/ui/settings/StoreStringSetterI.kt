/*
 * Passes the string straight to the data store's setDefaultRegion, unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.store.AppDataStore

class StoreStringSetterI(private val target: AppDataStore) {
    fun apply(s: String) { target.setDefaultRegion(s) }
}
