/*
 * Turns SVG text into a Compose painter, cached per text and density; every decode step sits in
 * runCatching, so malformed input yields null instead of throwing.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import org.jetbrains.compose.resources.decodeToSvgPainter
import org.jetbrains.skia.Image

// Prefers an embedded PNG; otherwise decodes the markup as SVG.
@Composable
fun rememberSvgPainter(svg: String): Painter? {
    val density = LocalDensity.current
    return remember(svg, density) {
        // A PNG that Skia cannot decode gives null here, which falls through the elvis to the SVG
        // path.
        extractEmbeddedPng(svg)?.let { pngBytes ->
            runCatching {
                BitmapPainter(Image.makeFromEncoded(pngBytes).toComposeImageBitmap())
            }.getOrNull()
        } ?: runCatching {
            addSizeFromViewBox(svg).encodeToByteArray().decodeToSvgPainter(density)
        }.getOrNull()
    }
}
