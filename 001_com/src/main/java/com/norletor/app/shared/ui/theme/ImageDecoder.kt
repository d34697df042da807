/*
 * Turns encoded image bytes or raw ARGB pixels into Compose bitmaps through Skia.
 */
package com.norletor.app.shared.ui.theme

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

internal val unbounded: Float = Float.MAX_VALUE

/** 解码失败时返回 null；offset 与 length 不参与解码。 */
internal fun decodeEncoded(bytes: ByteArray, offset: Int, length: Int): ImageBitmap? = runCatching {
    // The whole array is decoded, and any Skia failure becomes null rather than an exception.
    Image.makeFromEncoded(bytes).toComposeImageBitmap()
}.getOrNull()

internal fun fromRaster(pixels: IntArray, width: Int, height: Int): ImageBitmap {
    val bytes = ByteArray(width * height * 4)
    // Each int is written low byte first, so 0xFF112233 becomes 33, 22, 11, FF: blue, green, red,
    // alpha.
    pixels.forEachIndexed { index, argb ->
        bytes[index * 4] = argb.toByte()
        bytes[index * 4 + 1] = (argb shr 8).toByte()
        bytes[index * 4 + 2] = (argb shr 16).toByte()
        bytes[index * 4 + 3] = (argb ushr 24).toByte()
    }
    // Rows are width * 4 bytes with no padding, and alpha is unpremultiplied.
    return Image.makeRaster(ImageInfo.makeN32(width, height, ColorAlphaType.UNPREMUL), bytes, width * 4)
        .toComposeImageBitmap()
}
