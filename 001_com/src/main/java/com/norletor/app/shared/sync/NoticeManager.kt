/*
 * Keeps at most one notice on screen. Each accepted push takes the next id and replaces the
 * current notice. Dismissal by id clears it only while that id is still shown, so a late dismiss
 * for an older notice cannot hide a newer one.
 */
package com.norletor.app.shared.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * Global holder of the currently shown notice. Producers ([show] / [showInfo] /
 * [showSuccess] / [showError]) push a [Notice]; each new push replaces the shown one
 * (latest wins).
 */
object NoticeManager {

    data class Shown(val id: Long, val notice: Notice)

    private val idCounter = MutableStateFlow(0L)
    private val mutableShown = MutableStateFlow<Shown?>(null)

    /** Currently shown notice, or null when nothing is shown. */
    val shown: StateFlow<Shown?> = mutableShown.asStateFlow()

    /**
     * Show [notice] under a new id. If [notice]'s text is blank, the call is ignored.
     */
    fun show(notice: Notice) {
        if (notice.text.isBlank()) return
        /**
         * The atomic increment hands out ids 1, 2, 3 and so on even to concurrent callers, so two
         * pushes never share an id.
         */
        val noticeId = idCounter.updateAndGet { it + 1L }
        mutableShown.value = Shown(noticeId, notice)
    }

    fun showInfo(text: String) = show(Notice.info(text))
    fun showSuccess(text: String) = show(Notice.success(text))
    fun showError(text: String) = show(Notice.error(text))

    /**
     * Clear the shown notice if it still has [id]. If a newer notice has since replaced
     * it, the call is ignored.
     */
    fun dismiss(id: Long) {
        // update retries its compare-and-set, so a racing show is not lost. For example, if id 4
        // is shown, dismiss(3) leaves it in place.
        mutableShown.update { current ->
            if (current?.id == id) null else current
        }
    }
}
