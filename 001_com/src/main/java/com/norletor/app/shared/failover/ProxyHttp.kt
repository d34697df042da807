/*
 * Holds the single Json and OkHttpClient instances that ProxyClient uses for every request. It
 * also provides timestamp helpers that parse RFC3339 text to epoch milliseconds and rewrite
 * recognised strings in UTC.
 */
package com.norletor.app.shared.failover

import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

// Общий HTTP-клиент и JSON-парсер (OkHttp + kotlinx-serialization), утилиты timestamp'ов.

/** Единая JSON-конфигурация: неизвестные поля сервера игнорируются. */
val json: Json = Json { ignoreUnknownKeys = true }

/**
 * Таймаут соединения 5с; **таймаут чтения выключен (0s)** — длительность запроса
 * задаётся таймаутом отдельного вызова.
 */
val httpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.SECONDS)
    .build()

// === timestamp helpers (java.time) ===

/**
 * RFC3339-строка (с offset'ом или как [Instant]) → epoch-ms; при пустой или невалидной — null.
 */
fun parseEpochMillis(s: String): Long? {
    if (s.isBlank()) return null
    // Tries the offset form first and then the Instant form. If both fail, getOrNull yields null.
    return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
}

/**
 * Распознанная строка времени → epoch-ms → [Instant.toString] (UTC, суффикс Z);
 * нераспознанная возвращается как есть.
 */
fun normalizeInstant(s: String): String {
    val ms = parseEpochMillis(s) ?: return s
    // The round trip through epoch milliseconds drops sub-millisecond digits and renders the
    // instant in UTC with a Z suffix.
    return Instant.ofEpochMilli(ms).toString()
}
