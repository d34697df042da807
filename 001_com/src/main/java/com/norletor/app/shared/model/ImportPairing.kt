/*
 * Pairs a RouterInfo with a nonce string; equality compares both fields.
 */
package com.norletor.app.shared.model

data class ImportPairing(val router: RouterInfo, val nonce: String)
