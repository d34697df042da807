package com.norletor.app.shared.sync

/**
 * Kind of a [Notice].
 */
enum class NoticeKind { Info, Success, Error }
