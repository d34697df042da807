/*
 * Share-code record pairing a link with router details and optional metadata.
 */
package com.norletor.app.shared.model

public data class AppShareCode(
    val link: String,
    val router: RouterInfo,
    val sid: String = "",
    val icon: String = "",
    val sealed: String = "",
    val serverName: String = "",
    val gen: String = "",
) {
    /**
     * True only for a zero-length link; whitespace counts as non-empty.
     */
    public val isLinkEmpty: Boolean get() = link.isEmpty()
}
