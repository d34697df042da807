/*
 * Bundles a RouterInfo with a ProfileSync in read-only fields, with field-wise equality.
 */
package com.norletor.app.shared.model

data class ImportCode(val router: RouterInfo, val sync: ProfileSync)
