/*
 * Passes the string straight to the data store's setTheme, unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.store.AppDataStore

class StoreStringSetterJ(private val target: AppDataStore) {
    fun apply(s: String) { target.setTheme(s) }
}
