/*
 * Moves a file over any existing target, first trying an atomic rename and falling back to a
 * non-atomic replacing move when the filesystem cannot move atomically.
 */
package com.norletor.app.desktop

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object FileMover {
    fun moveFile(source: File, target: File) {
        try {
            // Other IOExceptions, such as a missing source, propagate to the caller.
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // Fall back to a plain replacing move where atomic moves are unavailable.
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }
}
