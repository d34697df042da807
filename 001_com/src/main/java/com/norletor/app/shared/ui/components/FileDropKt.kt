/*
 * Turns a composable into a drag-and-drop target for files. A drag session starts only when the
 * AWT transferable offers the Java file-list flavor. A FileDropState is built once per composition
 * and receives the callbacks wrapped in updated-state holders. The reading helpers catch any
 * exception and return false or an empty list instead.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import java.awt.datatransfer.DataFlavor
import java.io.File

@OptIn(ExperimentalComposeUiApi::class)
private fun hasFileList(event: DragAndDropEvent): Boolean {
    return runCatching {
        val transferable = event.awtTransferable
        transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
    }.getOrDefault(false)
}

/**
 * 从 DnD 事件里取出文件列表
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun readFiles(event: DragAndDropEvent): List<File> {
    return runCatching {
        val transferable = event.awtTransferable
        val data = transferable.getTransferData(DataFlavor.javaFileListFlavor)
        // Data that is not a List counts as empty. Non-File entries are dropped, and so are
        // directories and missing paths, since isFile is false for them.
        val list = data as? List<*> ?: emptyList<Any?>()
        list.filterIsInstance<File>().filter { it.isFile }
    }.getOrDefault(emptyList())
}

@OptIn(ExperimentalComposeUiApi::class)
internal fun acceptsFileDrop(event: DragAndDropEvent): Boolean = hasFileList(event)

@OptIn(ExperimentalComposeUiApi::class)
internal fun extractFiles(event: DragAndDropEvent): List<File> = readFiles(event)

/**
 * The drop target behind [fileDropTarget]: a drag that enters or starts over it reports true, one
 * that leaves or ends reports false, and a drop hands over the paths of the dropped files.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal class FileDropState(
    private val onDragChange: State<(Boolean) -> Unit>,
    private val onDrop: State<(List<String>) -> Unit>,
) : DragAndDropTarget {
    override fun onEntered(event: DragAndDropEvent) = onDragChange.value(true)

    override fun onExited(event: DragAndDropEvent) = onDragChange.value(false)

    override fun onEnded(event: DragAndDropEvent) = onDragChange.value(false)

    override fun onDrop(event: DragAndDropEvent): Boolean {
        onDragChange.value(false)
        val files = extractFiles(event)
        if (files.isEmpty()) return false
        onDrop.value(files.map { it.path })
        return true
    }
}

/**
 * 文件拖放目标
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.fileDropTarget(
    onDragChange: (Boolean) -> Unit,
    onDrop: (List<String>) -> Unit
): Modifier = composed {
    // Updated-state holders let the remembered target call the newest lambdas after recomposition
    // without being rebuilt.
    val currentOnDragChange = rememberUpdatedState(onDragChange)
    val currentOnDrop = rememberUpdatedState(onDrop)
    val target = remember { FileDropState(currentOnDragChange, currentOnDrop) }
    // Remembering the predicate keeps the same lambda instance across recompositions.
    val shouldStartDragAndDrop: (DragAndDropEvent) -> Boolean = remember {
        { event -> acceptsFileDrop(event) }
    }
    dragAndDropTarget(
        shouldStartDragAndDrop = shouldStartDragAndDrop,
        target = target
    )
}
