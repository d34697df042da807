/*
 * Stands in for the release feed (a GitHub-style releases API) the updater asks through
 * -Dopenbox.releasesApi: GET /releases answers a JSON array with one release per version found
 * in the asset file names of a folder (named as UpdateUtils matches them), each asset with its
 * size, its real "sha256:<hex>" digest and a browser_download_url back at GET /download/<name>.
 * A release-notes.md in the folder becomes every release's body.
 */
package stubs.servers

import java.io.File
import java.time.Instant
import stubs.argValue

private val assetPatterns = listOf(
    Regex("^open-box-android-(\\d+(?:\\.\\d+)*)\\.apk$"),
    Regex("^open-box-windows-(\\d+(?:\\.\\d+)*)-x64-setup\\.exe$"),
    Regex("^open-box-macos-(\\d+(?:\\.\\d+)*)-arm64\\.dmg$"),
    Regex("^open-box-desktop-linux-(\\d+(?:\\.\\d+)*)-amd64\\.deb$"),
)

private fun versionOf(name: String) = assetPatterns.firstNotNullOfOrNull { it.find(name)?.groupValues?.get(1) }

/** release-feed --data <folder> [--port 18082] */
fun startReleaseFeed(args: Array<String>) {
    val dir = File(argValue(args, "--data"))
    val server = serve(argValue(args, "--port", "18082").toInt()) { ex ->
        val path = ex.requestURI.path
        val base = "http://${ex.requestHeaders.getFirst("Host") ?: "127.0.0.1"}"
        val assets = dir.listFiles().orEmpty().filter { it.isFile && versionOf(it.name) != null }
        when {
            path == "/releases" -> {
                val notes = File(dir, "release-notes.md").takeIf { it.exists() }?.readText().orEmpty()
                val releases = assets.groupBy { versionOf(it.name)!! }.map { (version, files) ->
                    mapOf(
                        "tag_name" to "v$version",
                        "name" to "v$version",
                        "draft" to false,
                        "prerelease" to false,
                        "published_at" to Instant.ofEpochMilli(files.maxOf { it.lastModified() }).toString(),
                        "body" to notes,
                        "assets" to files.map {
                            mapOf(
                                "name" to it.name,
                                "size" to it.length(),
                                "digest" to "sha256:${sha256Hex(it.readBytes())}",
                                "content_type" to "application/octet-stream",
                                "browser_download_url" to "$base/download/${it.name}",
                            )
                        },
                    )
                }
                ex.replyJson(200, releases)
            }
            path.startsWith("/download/") -> {
                val file = assets.firstOrNull { it.name == path.removePrefix("/download/") }
                    ?: return@serve ex.reply(404, "no such asset\n".toByteArray(), "text/plain")
                ex.reply(200, file.readBytes(), "application/octet-stream")
            }
            else -> ex.reply(404, "not found\n".toByteArray(), "text/plain")
        }
    }
    println("release feed: -Dopenbox.releasesApi=http://127.0.0.1:${server.address.port}/releases")
}

fun main(args: Array<String>) = startReleaseFeed(args)
