/*
 * Checks for a newer app release by first asking a release-listing JSON API at baseUrl, then
 * falling back to scraping an Atom feed and expanded-assets pages, directly and through optional
 * mirrors. query drives the flow: the API path yields a definite Available or UpToDate state, or
 * null to mean "try the fallback". findLatestRelease plays the same role for each fallback source,
 * with null meaning that source failed. Only the API response can mark the result as rate-limited.
 */
package com.norletor.app.shared.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request

class ReleaseUpdater(
    private val baseUrl: String,
    private val mirrorUrl: String? = null,
    private val mirrorUrls: List<String>? = null,
) : LookupService {

    /**
     * Runs on the IO dispatcher because every fetch below is a blocking execute call.
     */
    override suspend fun query(prefix: String, currentVersion: String): UpdateState = withContext(Dispatchers.IO) {
        var apiRateLimited = false
        val fromApi = try {
            downloadClient.newCall(
                Request.Builder()
                    .url(baseUrl)
                    .header("Accept", "application/vnd.github+json")
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    // Only a non-success API response can set this, and it is the only thing that
                    // turns the final result into RateLimited instead of Failed.
                    apiRateLimited = isRateLimited(
                        response.code,
                        response.header("x-ratelimit-remaining"),
                        response.header("retry-after"),
                    )
                    null
                } else {
                    // A body that is not a JSON array throws here; the outer catch then returns
                    // null, so the code falls back to the feed sources.
                    val arr = json.parseToJsonElement(response.body?.string().orEmpty()) as JsonArray
                    val candidates = arr
                        .filterIsInstance<JsonObject>()
                        .filter { it["draft"]?.jsonPrimitive?.booleanOrNull != true && it["prerelease"]?.jsonPrimitive?.booleanOrNull != true }
                        .flatMap { release ->
                            val notes = release["body"]?.jsonPrimitive?.contentOrNull.orEmpty()
                            (release["assets"] as? JsonArray).orEmpty().mapNotNull { assetEl ->
                                val asset = assetEl as? JsonObject ?: return@mapNotNull null
                                val name = asset["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                                // Assets whose name does not yield a version for this prefix are
                                // skipped, and so are assets without a download URL.
                                val version = parseVersionFromAsset(prefix, name) ?: return@mapNotNull null
                                AppRelease(
                                    version = version,
                                    notes = notes,
                                    downloadUrl = asset["browser_download_url"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                                    size = asset["size"]?.jsonPrimitive?.longOrNull ?: 0L,
                                    releasesUrl = "https://github.com/example-dev/Open-Box/releases",
                                    sha256 = normalizeSha256(asset["digest"]?.jsonPrimitive?.contentOrNull?.removePrefix("sha256:")),
                                )
                            }
                        }
                    // Picks the newest asset across all non-draft, non-prerelease releases; with
                    // no candidates, or none newer than currentVersion, the result is UpToDate.
                    candidates
                        .reduceOrNull { acc, item -> if (isNewerVersion(item.version, acc.version)) item else acc }
                        ?.takeIf { isNewerVersion(it.version, currentVersion) }
                        ?.let(UpdateState::Available)
                        ?: UpdateState.UpToDate
                }
            }
        } catch (e: Throwable) {
            null
        }

        // A definite API answer, including UpToDate, skips every fallback source.
        if (fromApi != null) return@withContext fromApi

        // Trailing slashes are trimmed so the path joins below produce a single slash.
        mirrorUrl?.trimEnd('/')?.let { releasesUrl ->
            findLatestRelease(releasesUrl, releasesUrl, prefix, currentVersion)?.let { return@withContext it }
            // Mirrors are considered only when a list was passed or the openbox.updateMirrors
            // system property is non-blank.
            val allowMirrors = mirrorUrls != null || !System.getProperty("openbox.updateMirrors").isNullOrBlank()
            if (isAllowedUrl(releasesUrl, allowMirrors)) {
                for (mirror in normalizeMirrors(mirrorUrls)) {
                    // The whole releases URL is appended to the mirror's base, not just its path.
                    val mirrorUrl = "${mirror.trimEnd('/')}/$releasesUrl"
                    findLatestRelease(mirrorUrl, releasesUrl, prefix, currentVersion)?.let { return@withContext it }
                }
            }
        }

        if (apiRateLimited) UpdateState.RateLimited else UpdateState.Failed
    }

    /**
     * Returns null on any fetch or parse failure so the caller can try the next source.
     */
    private fun findLatestRelease(url: String, releasesUrl: String, prefix: String, currentVersion: String): UpdateState? = try {
        val atom = fetchText("$url/releases.atom") ?: return null
        // 需要 Atom feed，可用于快速拿 tag；不是 Atom 的返回判定为失败（避免误把错误页当成“无更新”）。
        if (!isAtomFeed(atom)) return null

        // 依次检查最近的至多 5 个 tag，取第一个含匹配资源的版本。
        val tagRegex = Regex("""/releases/tag/([^"<>\s]+)""")
        // The same tag can be linked more than once in a feed, so duplicates are dropped before
        // the first five are kept in feed order.
        val tags = tagRegex.findAll(atom).map { it.groupValues[1] }.distinct().take(5).toList()
        if (tags.isEmpty()) return null

        for (tag in tags) {
            val html = fetchText("$url/releases/expanded_assets/$tag") ?: return null
            if (isHtmlDocument(html)) return null
            val assets = parseAssets(html, prefix, tag, releasesUrl)
            // Older tags are checked only when a newer tag has no matching asset; the first tag
            // that has one decides the result.
            if (assets.isEmpty()) continue
            val latest = assets.reduce { acc, item -> if (isNewerVersion(item.version, acc.version)) item else acc }
            return if (isNewerVersion(latest.version, currentVersion)) {
                // Missing notes give an empty string, and an HTML page, such as an error page, is
                // discarded.
                val notes = fetchText("$url/releases/download/$tag/release-notes.md").orEmpty()
                    .let { if (isHtmlDocument(it)) "" else it }
                UpdateState.Available(latest.copy(notes = notes))
            } else {
                UpdateState.UpToDate
            }
        }
        // Reached only when none of the checked tags had a matching asset.
        UpdateState.UpToDate
    } catch (e: Throwable) {
        null
    }

    /**
     * A non-success status gives null; network exceptions propagate to the callers' catch blocks.
     */
    private fun fetchText(url: String): String? =
        downloadClient.newCall(Request.Builder().url(url).build())
            .execute()
            .use { response -> response.takeIf { it.isSuccessful }?.body?.string() }
}
