/*
 * Pairs a message text with its kind, and the factories build Info, Success or Error notices
 * directly.
 */
package com.norletor.app.shared.sync

data class Notice(val kind: NoticeKind, val text: String) {
    companion object {
        fun info(text: String): Notice = Notice(NoticeKind.Info, text)
        fun success(text: String): Notice = Notice(NoticeKind.Success, text)
        fun error(text: String): Notice = Notice(NoticeKind.Error, text)
    }
}
