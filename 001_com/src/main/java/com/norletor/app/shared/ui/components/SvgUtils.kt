/*
 * Regex helpers that inspect and patch raw SVG text without parsing XML. extractEmbeddedPng pulls
 * the first base64 PNG data URI out of an image element, and addSizeFromViewBox copies the viewBox
 * size onto a root tag that has no width and no height.
 */
package com.norletor.app.shared.ui.components

import kotlin.io.encoding.Base64

private val svgTagPattern = Regex("<svg\\b[^>]*>", RegexOption.IGNORE_CASE)
private val sizeAttributePattern = Regex("\\s(?:width|height)\\s*=", RegexOption.IGNORE_CASE)
/**
 * Captures only the third and fourth numbers: viewBox="0 0 24 16" yields 24 and 16.
 */
private val viewBoxPattern =
    Regex(
        "\\sviewBox\\s*=\\s*[\"']\\s*[-+.\\deE]+[\\s,]+[-+.\\deE]+[\\s,]+([-+.\\deE]+)[\\s,]+([-+.\\deE]+)\\s*[\"']",
        RegexOption.IGNORE_CASE,
    )
private val embeddedPngPattern = Regex(
    "<image\\b[^>]*\\b(?:xlink:)?href\\s*=\\s*[\"']data:image/png;base64,([A-Za-z0-9+/=\\s]+)[\"']",
    RegexOption.IGNORE_CASE,
)

// Decodes the first base64 PNG embedded in an <image> element, if any.
fun extractEmbeddedPng(svg: String): ByteArray? {
    val match = embeddedPngPattern.find(svg) ?: return null
    return runCatching {
        // Whitespace is dropped because the pattern admits line-wrapped base64.
        Base64.Default.decode(match.groupValues[1].filterNot(Char::isWhitespace))
    }.getOrNull()?.takeIf { bytes -> bytes.isNotEmpty() }
}

// Gives an unsized root <svg> element the width and height of its viewBox.
fun addSizeFromViewBox(svg: String): String {
    val tag = svgTagPattern.find(svg) ?: return svg
    if (sizeAttributePattern.containsMatchIn(tag.value)) return svg

    val viewBox = viewBoxPattern.find(tag.value) ?: return svg
    val width = viewBox.groupValues[1]
    val height = viewBox.groupValues[2]
    // Unparsable or non-positive sizes abort, as in "0 0 0 16".
    if ((width.toFloatOrNull() ?: 0f) <= 0f || (height.toFloatOrNull() ?: 0f) <= 0f) return svg

    val insertAt = tag.range.first + "<svg".length
    return svg.substring(0, insertAt) +
        " width=\"$width\" height=\"$height\"" +
        svg.substring(insertAt)
}
