/*
 * Value type pairing a tag with a URL and an optional expected string; equality uses all three.
 */
package com.norletor.app.shared.ui.nodes

data class TestTarget(val tag: String, val url: String, val expected: String = "")
