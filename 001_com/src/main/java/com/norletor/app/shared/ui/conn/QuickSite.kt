/*
 * Immutable value of name, url and svg strings. Data-class equality compares all three.
 */
package com.norletor.app.shared.ui.conn

data class QuickSite(
    val name: String,
    val url: String,
    val svg: String,
)
