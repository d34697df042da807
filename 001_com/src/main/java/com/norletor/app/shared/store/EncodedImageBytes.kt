/*
 * The background image bundled with the app. It is shipped as the resource background.png next
 * to this class and is served for the reserved background versions instead of a download.
 */
package com.norletor.app.shared.store

object EncodedImageBytes {
    /** The image file's bytes, read from the resource on first use. */
    val bytes: ByteArray by lazy {
        EncodedImageBytes::class.java.getResourceAsStream("background.png")!!.use { it.readBytes() }
    }
}
