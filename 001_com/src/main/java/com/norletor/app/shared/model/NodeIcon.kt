/*
 * Icon data in which an empty code or svg string means that part is absent.
 */
package com.norletor.app.shared.model

data class NodeIcon(val code: String = "", val svg: String = "") {
    val hasSvg: Boolean get() = svg.isNotEmpty()
    val isPlainCode: Boolean get() = code.isNotEmpty() && !code.contains(':')
}
