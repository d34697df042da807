/*
 * Keeps named text and byte files in one directory, which is created on construction. Reads return
 * null unless the name is a regular file. Both write paths stage data in a sibling ".tmp" file,
 * which FileMover then moves onto the target.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.platform.HelperSource
import java.io.File

private class FileStore(private val directory: File) : HelperSource {
    init { directory.mkdirs() }

    override fun readText(name: String): String? {
        val f = File(directory, name)
        return if (f.isFile) f.readText() else null
    }

    // Writes go to a temporary file first, which is then moved into place.
    override fun writeText(name: String, text: String) {
        val tmp = File(directory, "$name.tmp")
        tmp.writeText(text)
        FileMover.moveFile(tmp, File(directory, name))
    }

    /**
     * The boolean from File.delete is dropped, so a missing file or a failed delete goes
     * unnoticed.
     */
    fun delete(name: String) { File(directory, name).delete() }

    fun readBytes(name: String): ByteArray? {
        val f = File(directory, name)
        return if (f.isFile) f.readBytes() else null
    }

    fun writeBytes(name: String, data: ByteArray) {
        val tmp = File(directory, "$name.tmp")
        tmp.writeBytes(data)
        FileMover.moveFile(tmp, File(directory, name))
    }
}
