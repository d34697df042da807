/*
 * Reports whether a byte array starts with the magic signature of a JPEG, PNG, GIF, WebP, BMP or
 * ISO box ("ftyp") image, comparing bytes as unsigned values.
 */
package com.norletor.app.shared.store

// Detects common image formats by their magic bytes
fun isImage(bytes: ByteArray): Boolean {
  // Anything under 12 bytes is rejected, which covers the WebP check reading up to offset 11.
  if (bytes.size < 12) return false
  val jpeg = bytes.unsignedByteAt(0) == 0xFF && bytes.unsignedByteAt(1) == 0xD8 && bytes.unsignedByteAt(2) == 0xFF
  val png = bytes.unsignedByteAt(0) == 0x89 && bytes.matchesAt(1, "PNG")
  val gif = bytes.matchesAt(0, "GIF8")
  val webp = bytes.matchesAt(0, "RIFF") && bytes.matchesAt(8, "WEBP")
  val bmp = bytes.matchesAt(0, "BM")
  val heif = bytes.matchesAt(4, "ftyp")
  return jpeg || png || gif || webp || bmp || heif
}

/**
 * An out-of-range index gives -1, which matches no byte or char code, so a check fails instead of
 * throwing.
 */
private fun ByteArray.unsignedByteAt(index: Int): Int = getOrNull(index)?.toInt()?.and(0xff) ?: -1

private fun ByteArray.matchesAt(offset: Int, value: String): Boolean = value.indices.all { index ->
  unsignedByteAt(offset + index) == value[index].code
}
