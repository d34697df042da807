/*
 * Passes the boolean straight to the data store's setFlag19, unchanged.
 */
package com.norletor.app.shared.ui.settings

import com.norletor.app.shared.store.AppDataStore

class StoreFlagSetterH(private val target: AppDataStore) {
    fun apply(z: Boolean) { target.setFlag19(z) }
}
