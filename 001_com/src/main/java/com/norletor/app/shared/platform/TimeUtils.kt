/*
 * Wraps wall-clock reads and date formatting: currentMillis gives epoch milliseconds, and
 * formatEpochDate turns such a value into a YYYY-MM-DD string in the device's default zone.
 */
package com.norletor.app.shared.platform

import java.time.Instant
import java.time.ZoneId

fun currentMillis(): Long = System.currentTimeMillis()

/**
 * Returns an ISO-8601 date string (YYYY-MM-DD) in the system default time zone for the given
 * epoch milliseconds value.
 *
 * @param millis Epoch time in milliseconds since 1970-01-01T00:00Z.
 * @return Date portion (no time / zone) appropriate for range boundaries.
 */
fun formatEpochDate(millis: Long): String =
  Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString()
