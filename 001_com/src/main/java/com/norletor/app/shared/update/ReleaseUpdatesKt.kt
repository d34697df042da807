/*
 * Finds app update releases and downloads update files, falling back from a direct URL to mirror
 * proxies when a download fails. Network settings come from JVM system properties: the release API
 * and web page, the mirror list and, through readLongProperty, numeric limits. A download first
 * builds a candidate list whose first entry is always the direct URL. It then tries each candidate
 * in order through downloadSingle, which streams into a ".part" file, hashes the bytes as they
 * arrive and moves the file into place only after every check passes. Two watchdog coroutines
 * cancel the shared OkHttp call on a header timeout or on sustained slow throughput, and the first
 * reason recorded becomes the failure text.
 */
package com.norletor.app.shared.update

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

private val mirrorBases = listOf(
    "https://ghfast.top",
    "https://gh-proxy.com",
    "https://gh.llkk.cc"
)

/**
 * Ignoring unknown keys lets release JSON with extra fields still decode into the smaller data
 * classes.
 */
val json = Json {
    ignoreUnknownKeys = true
}

val downloadClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

/**
 * downloadWithMirrors does not use this client's timeouts directly; it derives a per-download
 * client with newBuilder, which keeps OkHttp's shared connection pool and dispatcher.
 */
internal val apiClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .build()

/**
 * Blank, unparsable, zero or negative values fall back to the default, so " 250 " gives 250 and
 * "0" gives the default.
 */
internal fun readLongProperty(name: String, default: Long): Long =
    System.getProperty(name)?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: default

/**
 * An explicit list always wins, even when it is empty, so passing an empty list disables mirrors
 * instead of restoring the defaults.
 */
internal fun normalizeMirrors(mirrors: List<String>?): List<String> {
    if (mirrors != null) {
        return mirrors.map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
    }
    // The property is read only when no list is passed; "a/, ,b" becomes ["a", "b"] because
    // slashes are trimmed and blanks are dropped.
    val raw = System.getProperty("openbox.updateMirrors")?.trim()
    if (!raw.isNullOrEmpty()) {
        return raw.split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
    }
    return mirrorBases
}

internal fun extractHost(url: String): String =
    runCatching { URI(url).host?.takeIf { it.isNotBlank() } }
        .getOrNull()
        ?: url.removePrefix("https://").removePrefix("http://").substringBefore('/')

/**
 * Only the fixed repository URL and paths beneath it pass, plus loopback http URLs when allowLocal
 * is set.
 */
internal fun isAllowedUrl(url: String, allowLocal: Boolean): Boolean {
    if (url == "https://github.com/example-owner/Open-Box" ||
        url.startsWith("https://github.com/example-owner/Open-Box/")
    ) return true
    return allowLocal && (url.startsWith("http://127.0.0.1") || url.startsWith("http://localhost"))
}

internal fun buildMirrorCandidates(url: String, mirrors: List<String>?): List<DownloadCandidate> {
    val candidates = mutableListOf(DownloadCandidate(url = url, sourceLabel = "direct", viaMirror = false))
    // Loopback URLs become eligible for mirroring only when mirrors are configured explicitly, by
    // argument or by property.
    val allowLocal = mirrors != null || !System.getProperty("openbox.updateMirrors").isNullOrBlank()
    // A URL outside the allowed set yields only the direct candidate, so the mirror proxies never
    // receive it.
    if (!isAllowedUrl(url, allowLocal)) return candidates
    val normalized = normalizeMirrors(mirrors)
    normalized.forEach { mirror ->
        val base = mirror.trim().trimEnd('/')
        if (base.isNotEmpty()) {
            candidates += DownloadCandidate(
                url = "$base/$url",
                sourceLabel = extractHost(base),
                viaMirror = true
            )
        }
    }
    return candidates
}

/**
 * Without either property, both the default API and the default web page are used; if only the API
 * property is set, the web fallback is null.
 */
fun releaseSource(): LookupService {
    val releasesApi = System.getProperty("openbox.releasesApi")?.takeIf { it.isNotBlank() }
    val releasesWeb = System.getProperty("openbox.releasesWeb")?.takeIf { it.isNotBlank() }
    val api = releasesApi ?: "https://api.github.com/repos/example-owner/Open-Box/releases?per_page=30"
    val web = releasesWeb ?: if (releasesApi == null) "https://github.com/example-owner/Open-Box" else null
    return ReleaseUpdater(baseUrl = api, mirrorUrl = web)
}

/**
 * Checks, without a full XML parser, whether the root element is an Atom feed, by finding the
 * first real tag and looking for the Atom namespace declaration on it.
 */
internal fun isAtomFeed(body: String): Boolean {
    // A leading byte-order mark is skipped before looking for markup.
    var i = if (body.startsWith('\uFEFF')) 1 else 0
    val n = body.length

    // Skips whitespace, processing instructions and comments before the root tag; an unterminated
    // one makes the result false.
    while (true) {
        while (i < n && body[i].isWhitespace()) i++
        when {
            body.startsWith("<?", i) -> {
                val end = body.indexOf("?>", i + 2)
                if (end < 0) return false
                i = end + 2
            }
            body.startsWith("<!--", i) -> {
                val end = body.indexOf("-->", i + 4)
                if (end < 0) return false
                i = end + 3
            }
            else -> break
        }
    }
    // The first significant character must open a tag, so text before the root is rejected.
    if (i >= n || body[i] != '<') return false

    // Scans for the closing '>' while tracking quotes, so a '>' inside a quoted attribute value
    // does not end the tag; a bare '<' first means the markup is malformed.
    var tagEnd = -1
    var q: Char? = null
    for (k in i + 1 until n) {
        val c = body[k]
        if (q != null) {
            if (c == q) q = null
            continue
        }
        when (c) {
            '"', '\'' -> q = c
            '>' -> {
                tagEnd = k
                break
            }
            '<' -> return false
        }
    }
    if (tagEnd < 0 || q != null) return false

    // A self-closing root such as "<feed/>" is accepted by dropping the trailing slash before the
    // tag is split into name and attributes.
    val tag = body.substring(i + 1, tagEnd).trimEnd().let {
        if (it.endsWith('/')) it.dropLast(1).trimEnd() else it
    }
    var j = 0
    while (j < tag.length && !tag[j].isWhitespace()) j++
    val name = tag.substring(0, j)
    val atts = tag.substring(j)

    // Picks which attribute must carry the Atom namespace: "xmlns" for an unprefixed feed, or
    // "xmlns:atom" for "atom:feed"; any other root name returns false.
    val nsAtt = when {
        name == "feed" -> "xmlns"
        // The first colon must be the one before "feed": for "atom:feed", length 9, indexOf(':')
        // is 4, which equals 9 - 5.
        name.endsWith(":feed") && name.length > 5 &&
            name.indexOf(':') == name.length - 5 -> {
            val prefix = name.substring(0, name.length - 5)
            if (prefix.isEmpty() || !prefix.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }) {
                return false
            }
            "xmlns:$prefix"
        }
        else -> return false
    }

    // Walks name="value" pairs; a missing '=', an unquoted value or an unclosed quote fails the
    // whole check rather than skipping the attribute.
    var p = 0
    while (p < atts.length) {
        while (p < atts.length && atts[p].isWhitespace()) p++
        if (p >= atts.length) break
        val nStart = p
        while (p < atts.length && !atts[p].isWhitespace() && atts[p] != '=') p++
        val attName = atts.substring(nStart, p)
        if (attName.isEmpty()) return false
        while (p < atts.length && atts[p].isWhitespace()) p++
        if (p >= atts.length || atts[p] != '=') return false
        p++
        while (p < atts.length && atts[p].isWhitespace()) p++
        if (p >= atts.length) return false
        val quote = atts[p]
        if (quote != '"' && quote != '\'') return false
        val valueStart = p + 1
        val valueEnd = atts.indexOf(quote, valueStart)
        if (valueEnd < 0) return false
        val attValue = atts.substring(valueStart, valueEnd)
        // Returns true on the first matching declaration; other attributes are passed over.
        if (attName == nsAtt && attValue == "http://www.w3.org/2005/Atom") return true
        p = valueEnd + 1
    }
    return false
}

/**
 * Looks only at the first 1024 characters after leading whitespace, and a "<html" or "<title"
 * anywhere in that window counts.
 */
internal fun isHtmlDocument(body: String): Boolean {
    val prefix = body.trimStart().take(1024).lowercase(Locale.ROOT)
    return prefix.startsWith("<!doctype html") ||
        prefix.startsWith("<html") ||
        "<html" in prefix ||
        "<title" in prefix
}

/**
 * Decodes at most the first 512 bytes of the given buffer as UTF-8 and requires an HTML-looking
 * start after leading whitespace.
 */
internal fun looksLikeHtml(buffer: ByteArray, length: Int): Boolean {
    if (length <= 0) return false
    val sniff = buffer.copyOf(length.coerceAtMost(512)).decodeToString()
        .trimStart()
        .lowercase(Locale.ROOT)
    return sniff.startsWith("<!doctype") ||
        sniff.startsWith("<html") ||
        sniff.startsWith("<head") ||
        sniff.startsWith("<body") ||
        sniff.startsWith("<script")
}

/**
 * A 403 counts only when the remaining quota header is "0" or any Retry-After header is present; a
 * 429 always counts.
 */
internal fun isRateLimited(code: Int, remaining: String?, retryAfter: String?): Boolean =
    code == 429 ||
        (code == 403 &&
         (remaining?.trim() == "0" || retryAfter != null))

/**
 * Extracts release assets for one tag from a rendered releases page; repeated links to the same
 * file yield one entry.
 */
internal fun parseAssets(
    html: String,
    version: String,
    tag: String,
    repoUrl: String
): List<AppRelease> {
    // The tag is regex-escaped and the filename group stops at a quote, slash, '?' or '#', so
    // query strings and fragments are excluded.
    val assetPattern =
        Regex("""href="[^"]*/releases/download/${Regex.escape(tag)}/([^"/?#]+)"""")
    return assetPattern.findAll(html)
        .mapNotNull { match ->
            val filename = match.groupValues[1]
            // Files whose version parseVersionFromAsset cannot determine are dropped.
            val assetVersion =
                parseVersionFromAsset(version, filename) ?: return@mapNotNull null
            // The checksum is looked for only between this link and the next "</li>" (or the end
            // of the page), so a hash is not taken from a neighbouring asset.
            val matchEnd = match.range.last
            val cellEnd = html.indexOf("</li>", matchEnd)
                .let { if (it < 0) html.length else it }
            val sha256Pattern = Regex("""sha256:([0-9a-fA-F]{64})""")
            val cellHtml = html.substring(matchEnd, cellEnd)
            // The hash is lowercased; an asset with no 64-hex-digit hash in its cell gets a null
            // assetSha256.
            val sha = sha256Pattern.find(cellHtml)
                ?.groupValues
                ?.get(1)
                ?.lowercase(Locale.ROOT)
            AppRelease(
                version = assetVersion,
                notes = "",
                downloadUrl = "$repoUrl/releases/download/$tag/$filename",
                size = 0,
                releasesUrl = "$repoUrl/releases",
                sha256 = sha
            )
        }
        .distinctBy { it.downloadUrl }
        .toList()
}

/**
 * For a Byte, Java's formatter adds 256 to negative values, so -85 formats as "ab" and every byte
 * yields exactly two digits.
 */
private fun Byte.toHex(): CharSequence =
    "%02x".format(this)

/**
 * Download [url] into [destFile] with streaming SHA256 verification, mirror failover,
 * header timeout, slow-speed detection, and real-time throughput reporting.
 *
 * For mirror downloads, [expectedSha256] is mandatory and the file is removed if the
 * checksum does not match.
 */
suspend fun downloadWithMirrors(
    url: String,
    destFile: File,
    expectedSha256: String?,
    policy: DownloadPolicy = DownloadPolicy(),
    onProgress: (UpdateDownloadProgress) -> Unit
): DownloadResult = withContext(Dispatchers.IO) {
    // A blank expected hash is treated as absent, while a non-blank one that normalizeSha256
    // rejects fails before any request is made.
    val trimmedSha = expectedSha256?.trim().orEmpty()
    val normalizedSha = trimmedSha.takeIf { it.isNotEmpty() }?.let(::normalizeSha256)
    if (trimmedSha.isNotEmpty() && normalizedSha == null) {
        throw HeadersException(listOf("sha256" to "invalid expected sha256"))
    }
    val candidates = buildMirrorCandidates(url, policy.mirrors)
    val errors = mutableListOf<Pair<String, String>>()
    // The read timeout is set to headerTimeoutMs and OkHttp applies it to every socket read,
    // including body reads.
    val requestClient = apiClient.newBuilder()
        .connectTimeout(policy.connectTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(policy.headerTimeoutMs, TimeUnit.MILLISECONDS)
        .build()

    for ((index, candidate) in candidates.withIndex()) {
        ensureActive()
        // Without a trusted hash, mirror candidates are skipped and recorded as errors, while the
        // direct URL may still download unverified.
        if (candidate.viaMirror && normalizedSha == null) {
            errors += candidate.sourceLabel to "missing sha256 for mirror"
            continue
        }
        // Each attempt resets progress to 0; index also counts skipped mirrors, so the first
        // attempt actually made can still show a "switching" status.
        onProgress(
            UpdateDownloadProgress(
                percent = 0,
                sourceLabel = candidate.sourceLabel,
                speedBps = null,
                statusText = if (index > 0) "switching:${candidate.sourceLabel}" else null
            )
        )
        // Null means success; any other value is this candidate's failure reason, and the loop
        // moves on to the next one.
        val failureReason = downloadSingle(
            client = requestClient,
            candidate = candidate,
            target = destFile,
            sha256 = normalizedSha,
            policy = policy,
            onProgress = onProgress
        )
        if (failureReason == null) {
            return@withContext DownloadResult(
                file = destFile,
                sourceLabel = candidate.sourceLabel,
                viaMirror = candidate.viaMirror
            )
        }
        errors += candidate.sourceLabel to failureReason
    }
    // Reached only when every candidate failed or was skipped; the exception carries one (source
    // label, reason) pair per candidate.
    throw HeadersException(errors)
}

/**
 * Returns null on success or a short failure reason; coroutine cancellation is rethrown after the
 * partial file is removed.
 */
private suspend fun downloadSingle(
    client: OkHttpClient,
    candidate: DownloadCandidate,
    target: File,
    sha256: String?,
    policy: DownloadPolicy,
    onProgress: (UpdateDownloadProgress) -> Unit
): String? = coroutineScope {
    // Data goes into a sibling ".part" file, and any stale one is deleted first, so the target is
    // replaced only by a fully checked download.
    target.parentFile?.mkdirs()
    val temp = File(target.parentFile, target.name + ".part")
    temp.delete()

    val request = Request.Builder().url(candidate.url).build()
    val call = client.newCall(request)
    // execute() blocks and does not see coroutine cancellation, so cancelling this scope's Job
    // cancels the OkHttp call directly through a child that waits for that cancellation.
    val cancelRegistration = launch(start = CoroutineStart.UNDISPATCHED) {
        try { awaitCancellation() } finally { call.cancel() }
    }
    val headerReceived = AtomicBoolean(false)
    val watchdogReason = AtomicReference<String?>(null)
    // Cancels the call if no response headers arrive within connect + header timeout
    val headerWatchdog = launch {
        // With a 10000 ms connect timeout and a 15000 ms header timeout, the call is cancelled 25
        // s after start if no response has arrived.
        delay(policy.connectTimeoutMs + policy.headerTimeoutMs)
        if (!headerReceived.get()) {
            // compareAndSet keeps only the first recorded reason, so a later watchdog cannot
            // overwrite it.
            watchdogReason.compareAndSet(null, "header timeout")
            call.cancel()
        }
    }

    try {
        call.execute().use { response ->
            headerReceived.set(true)
            headerWatchdog.cancel()
            val body = response.body
            // This reason is the value of use and therefore of the try expression, which becomes
            // the scope's result.
            if (!response.isSuccessful || body == null) {
                return@use "HTTP ${response.code}"
            }
            val contentType = response.header("Content-Type")?.lowercase(Locale.ROOT).orEmpty()
            // An HTML content type usually means an error or landing page, so it is rejected
            // before any body bytes are read.
            if (contentType.contains("text/html")) {
                return@coroutineScope "unexpected html content-type"
            }

            val totalBytes = body.contentLength()
            val bytesReceived = AtomicLong(0)
            val downloadStart = System.nanoTime() / 1_000_000L
            // Sampling runs ten times per window, kept between 20 and 200 ms: a 3000 ms window
            // gives 200 ms, a 100 ms window gives 20 ms.
            val sampleIntervalMs = (policy.slowWindowMs / 10).coerceIn(20L, 200L)
            // Cancels the call when throughput over the sliding window stays below the minimum
            val watchdog = launch {
                val window = ArrayDeque<Pair<Long, Long>>()
                var hasSample = false
                while (isActive) {
                    delay(sampleIntervalMs)
                    val now = System.nanoTime() / 1_000_000L
                    val elapsed = now - downloadStart
                    val bytes = bytesReceived.get()
                    if (elapsed < policy.gracePeriodMs) {
                        continue
                    }
                    // The first sample after the grace period becomes the baseline; nothing is
                    // judged before the grace period ends.
                    if (!hasSample) {
                        hasSample = true
                        window.addLast(now to bytes)
                        continue
                    }
                    window.addLast(now to bytes)
                    val cutoff = now - policy.slowWindowMs
                    // Drops the oldest samples while the second one is at or before the cutoff, so
                    // the first sample left is the newest one at least a full window old.
                    while (window.size >= 2 && window[1].first <= cutoff) {
                        window.removeFirst()
                    }
                    val first = window.first()
                    val windowElapsed = now - first.first
                    // No verdict is given until a whole window has passed after the grace period.
                    if (elapsed < policy.gracePeriodMs + policy.slowWindowMs) {
                        continue
                    }
                    if (windowElapsed >= policy.slowWindowMs) {
                        // Average speed over the window: 30000 bytes over 3000 ms gives 10000 B/s,
                        // which fails with a minimum of 20000 and cancels the call.
                        val speed = (bytes - first.second) * 1000L / windowElapsed
                        if (speed < policy.minSpeedBps) {
                            watchdogReason.compareAndSet(null, "slow speed ($speed B/s)")
                            call.cancel()
                            break
                        }
                    }
                }
            }

            val digest = MessageDigest.getInstance("SHA-256")
            var downloadedBytes = 0L
            var lastReportedPercent = -1
            var lastReportTimeMs = downloadStart
            var lastReportBytes = 0L
            var checkedHtml = false

            try {
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            // Checked on every chunk so cancellation stops the blocking read loop
                            // promptly.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            // Only the first non-empty chunk is sniffed, which catches HTML error
                            // pages served with a binary content type.
                            if (!checkedHtml) {
                                checkedHtml = true
                                if (looksLikeHtml(buffer, read)) {
                                    return@coroutineScope "html payload rejected"
                                }
                            }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloadedBytes += read.toLong()
                            bytesReceived.set(downloadedBytes)

                            val now = System.nanoTime() / 1_000_000L
                            // With a known length, 512 of 2048 bytes gives 25; an unknown length
                            // (contentLength of -1) keeps the percentage at 0.
                            val percent = if (totalBytes > 0) {
                                (downloadedBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
                            } else 0
                            // Progress is sent when the whole-number percentage changes or every
                            // 500 ms; the speed covers only the bytes since the previous report.
                            if (percent != lastReportedPercent || now - lastReportTimeMs >= 500L) {
                                val lastReportElapsed = (now - lastReportTimeMs).coerceAtLeast(1L)
                                val instantSpeed = if (now > lastReportTimeMs) {
                                    (downloadedBytes - lastReportBytes) * 1000L / lastReportElapsed
                                } else null
                                lastReportedPercent = percent
                                lastReportTimeMs = now
                                lastReportBytes = downloadedBytes
                                onProgress(
                                    UpdateDownloadProgress(
                                        percent = percent,
                                        sourceLabel = candidate.sourceLabel,
                                        speedBps = instantSpeed
                                    )
                                )
                            }
                        }
                    }
                }
                watchdog.cancel()

                if (downloadedBytes <= 0L) {
                    return@coroutineScope "empty payload"
                }
                // Checks run in this order: empty body, then a length mismatch when the length is
                // known, then the hash.
                if (totalBytes > 0 && downloadedBytes != totalBytes) {
                    return@coroutineScope "incomplete download ($downloadedBytes/$totalBytes)"
                }
                if (sha256 != null) {
                    val actual = digest.digest().joinToString(separator = "") { it.toHex() }
                    if (!actual.equals(sha256, ignoreCase = true)) {
                        return@coroutineScope "sha256 mismatch"
                    }
                }
                onProgress(
                    UpdateDownloadProgress(
                        percent = 100,
                        sourceLabel = candidate.sourceLabel
                    )
                )
                // Only this move makes the download visible at the target; afterwards the ".part"
                // file no longer exists, so the cleanup in finally does nothing.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                null
            } finally {
                watchdog.cancel()
            }
        }
    } catch (e: CancellationException) {
        // Removes the partial file before cancellation propagates to the caller.
        temp.delete()
        throw e
    } catch (e: Exception) {
        // If this coroutine was itself cancelled, the error is rethrown as cancellation; otherwise
        // a watchdog's reason takes precedence over the generic error from the cancelled call.
        ensureActive()
        watchdogReason.get() ?: e.message ?: e::class.simpleName ?: "download error"
    } finally {
        headerWatchdog.cancel()
        // Cancelling the child lets this scope complete; the call has already finished by then.
        cancelRegistration.cancel()
        if (temp.exists()) temp.delete()
    }
}
