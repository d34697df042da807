/*
 * Keeps named text and byte files in one directory, which is created on construction. Reads return
 * null unless the name is a regular file. Both write paths stage data in a sibling ".tmp" file,
 * which FileMover then moves onto the target.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.platform.KeyValueStore
import java.io.File

internal class FileStore(private val directory: File) : KeyValueStore {
    init { directory.mkdirs() }

    override fun getString(name: String): String? {
        val f = File(directory, name)
        return if (f.isFile) f.readText() else null
    }

    // Writes go to a temporary file first, which is then moved into place.
    override fun putString(name: String, text: String) {
        val tmp = File(directory, "$name.tmp")
        tmp.writeText(text)
        FileMover.moveFile(tmp, File(directory, name))
    }

    /**
     * The boolean from File.delete is dropped, so a missing file or a failed delete goes
     * unnoticed.
     */
    override fun remove(name: String) { File(directory, name).delete() }

    override fun getBytes(name: String): ByteArray? {
        val f = File(directory, name)
        return if (f.isFile) f.readBytes() else null
    }

    override fun putBytes(name: String, data: ByteArray) {
        val tmp = File(directory, "$name.tmp")
        tmp.writeBytes(data)
        FileMover.moveFile(tmp, File(directory, name))
    }
}
