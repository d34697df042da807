/*
 * Stands in for a router's panel service: the "client/v1/<router id>" HTTP API the app's
 * RouterClient talks to (regions, the sealed client bundle, content filter, rule-sets, background
 * and the PIN pairing), for one router whose data lies in a folder:
 *   bundle.json         client bundle without the parts computed here (router.id and name inside)
 *   regions.json        regions answer; nodes carry a private "link" (their share link)
 *   rules/<tag>.json    rule-set source JSON, served as "SRS" + the JSON
 *   background.png      background image (any name starting with "background.")
 *   content-filter.txt  content-filter document
 *   disabled            when present, sync and pairing answer 403 disabled
 * Hashes, versions, gens and the fingerprint are computed from these files on every request.
 * Pairing tokens and keys are random and kept in memory only.
 */
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import stubs.argValue
import stubs.parseJson
import stubs.toJson

/** Wrong PINs allowed before pairing locks for [LOCK_SECONDS]. */
private const val MAX_TRIES = 5
private const val LOCK_SECONDS = 60L

class RouterPanel(private val dir: File, private val pin: String?, private val nonceTtlSeconds: Long) {
    private val random = SecureRandom()
    private val source get() = parseJson(File(dir, "bundle.json").readText()).obj()
    val routerId: String = source["router"].obj()["id"] as String
    val routerName: String = source["router"].obj()["name"] as? String ?: ""
    var port = 0

    /** Live pairing nonces and when they were handed out; a nonce is used once. */
    private val nonces = ConcurrentHashMap<String, Long>()

    /** Sync token → key, handed out at pairing. */
    private val keys = ConcurrentHashMap<String, String>()
    private var remaining = MAX_TRIES
    private var lockedUntil = 0L

    /** A fresh 24-hex pairing nonce. */
    fun newNonce(): String = hex(randomBytes(12)).also { nonces[it] = System.currentTimeMillis() }

    fun importLink(nonce: String) = "openbox://import?v=2&r=$routerId&p=$nonce" +
        "&n=${enc(routerName)}&lan=127.0.0.1&port=$port"

    /** v3 share links of the regions' nodes, by node name. */
    fun shareLinks(): Map<String, String> = nodeLinks().entries.associate { (sid, link) ->
        val name = regionNodes().first { it["id"] == sid }["name"] as? String ?: sid
        name to "openbox://share?v=3&r=$routerId&sid=$sid&g=${gen(link)}&n=${enc(routerName)}&lan=127.0.0.1&port=$port"
    }

    fun handle(ex: HttpExchange) {
        val seg = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        if (seg.size < 4 || seg[0] != "client" || seg[1] != "v1" || seg[2] != routerId) {
            return ex.replyJson(404, mapOf("error" to "not_found"))
        }
        val rest = seg.drop(3)
        val disabled = File(dir, "disabled").exists()
        when {
            rest == listOf("regions") -> ex.replyJson(200, regions())
            rest == listOf("background") -> replyBytes(ex, backgroundFile()?.readBytes(), "image/png")
            rest.size == 2 && rest[0] == "geodata" -> replyBytes(ex, ruleSetBytes(rest[1]), "application/octet-stream")
            rest == listOf("pair") -> pair(ex, disabled, null)
            rest.size == 3 && rest[0] == "share" && rest[2] == "pair" -> pair(ex, disabled, rest[1])
            rest[0] == "config" && rest.size >= 2 -> {
                val key = keys[rest[1]]
                when {
                    disabled -> ex.replyJson(403, mapOf("error" to "disabled"))
                    key == null -> ex.replyJson(404, mapOf("error" to "unpaired"))
                    else -> config(ex, key, rest.drop(2))
                }
            }
            else -> ex.replyJson(404, mapOf("error" to "not_found"))
        }
    }

    /** The paths under config/<token>, answered for a paired token's [key]. */
    private fun config(ex: HttpExchange, key: String, rest: List<String>) {
        val filter = File(dir, "content-filter.txt").takeIf { it.exists() }?.readText()
        val filterMeta = filter?.let { mapOf("sha256" to sha256Hex(it.toByteArray()), "version" to "1") }
        when {
            rest.isEmpty() -> ex.replyJson(200, seal(key, toJson(bundle())))
            rest == listOf("background") -> replyBytes(ex, backgroundFile()?.readBytes(), "image/png")
            rest.size == 2 && rest[0] == "rule-set" && rest[1].endsWith(".srs") ->
                replyBytes(ex, ruleSetBytes(rest[1].removeSuffix(".srs")), "application/octet-stream")
            rest == listOf("content-filter") && filterMeta != null ->
                ex.replyJson(200, seal(key, toJson(mapOf("contentFilter" to filterMeta))))
            rest.size == 2 && rest[0] == "content-filter" && rest[1] == filterMeta?.get("sha256") ->
                ex.replyJson(200, seal(key, toJson(mapOf("document" to filter))))
            else -> ex.replyJson(404, mapOf("error" to "not_found"))
        }
    }

    /** GET gives the nonce, POST checks the PIN proof; [sid] selects a node share instead of the router. */
    private fun pair(ex: HttpExchange, disabled: Boolean, sid: String?) {
        val link = sid?.let { nodeLinks()[it] }
        when {
            disabled -> return ex.replyJson(403, mapOf("error" to "disabled"))
            pin == null || (sid != null && link == null) -> return ex.replyJson(404, mapOf("error" to "unpaired"))
            ex.requestMethod == "GET" -> return ex.replyJson(200, mapOf("nonce" to (link?.let(::gen) ?: newNonce())))
        }
        val body = parseJson(ex.requestBody.readBytes().decodeToString()).obj()
        val nonce = body["nonce"] as? String ?: ""
        val proof = body["proof"] as? String ?: ""
        synchronized(this) {
            val now = System.currentTimeMillis()
            if (now < lockedUntil) {
                return ex.replyJson(429, mapOf("error" to "locked", "retryAfter" to (lockedUntil - now + 999) / 1000))
            }
            val live = if (link != null) nonce == gen(link) else nonces[nonce]?.let { now - it < nonceTtlSeconds * 1000 } == true
            if (!live) return ex.replyJson(410, mapOf("error" to "expired"))
            val salt = if (link != null) "openbox-share:$routerId:$sid" else "openbox-pair:$routerId:$nonce"
            val pairKey = pbkdf2(pin!!, salt)
            val expected = b64url(hmac(pairKey, "openbox-pair-v1:$nonce"))
            if (!MessageDigest.isEqual(expected.toByteArray(), proof.toByteArray())) {
                remaining--
                if (remaining > 0) return ex.replyJson(403, mapOf("error" to "bad_code", "remaining" to remaining))
                remaining = MAX_TRIES
                lockedUntil = now + LOCK_SECONDS * 1000
                return ex.replyJson(429, mapOf("error" to "locked", "retryAfter" to LOCK_SECONDS))
            }
            remaining = MAX_TRIES
            val plain = if (link != null) {
                mapOf("link" to link, "gen" to gen(link))
            } else {
                nonces.remove(nonce)
                val token = hex(randomBytes(24))
                val key = b64url(randomBytes(32))
                keys[token] = key
                mapOf("token" to token, "key" to key)
            }
            ex.replyJson(200, mapOf("sealed" to sealWithNonce(pairKey, toJson(plain))))
        }
    }

    /** regions.json with the rule-set hashes, node gens, background version and version filled in. */
    fun regions(): Map<String, Any?> {
        val data = parseJson(File(dir, "regions.json").readText()).obj()
        val out = LinkedHashMap(data)
        out["groups"] = data["groups"].list().map { group ->
            group.obj() + ("rules" to group.obj()["rules"].list().map { rule ->
                rule.obj() + ("sets" to rule.obj()["sets"].list().map { set ->
                    val bytes = ruleSetBytes(set.obj()["tag"] as? String ?: "")
                    set.obj() + (if (bytes != null) mapOf("sha256" to sha256Hex(bytes)) else emptyMap())
                })
            })
        }
        out["nodes"] = regionNodes().map { node ->
            node - "link" + ((node["link"] as? String)?.let { mapOf("g" to gen(it)) } ?: emptyMap())
        }
        data["background"]?.let { out["background"] = withBackgroundVersion(it.obj()) }
        out.remove("version")
        out["version"] = sha256Hex(toJson(out).toByteArray()).take(16)
        return out
    }

    /** bundle.json completed into the client bundle the app imports. */
    fun bundle(): Map<String, Any?> {
        val file = File(dir, "bundle.json")
        val out = LinkedHashMap(parseJson(file.readText()).obj())
        out["format"] = "open-box-client"
        out["version"] = 2
        out["generatedAt"] = Instant.ofEpochMilli(file.lastModified()).toString()
        out["router"] = out["router"].obj() + mapOf("lan" to "127.0.0.1", "panelPort" to port)
        val geo = Regex("^(geosite|geoip)-.*")
        out["ruleSets"] = ruleTags().filterNot { geo.matches(it) }.map { tag ->
            val bytes = ruleSetBytes(tag)!!
            mapOf("tag" to tag, "sha256" to sha256Hex(bytes), "size" to bytes.size, "data" to Base64.getEncoder().encodeToString(bytes))
        }
        val view = out["view"].obj()
        view["background"]?.let { out["view"] = view + ("background" to withBackgroundVersion(it.obj())) }
        File(dir, "content-filter.txt").takeIf { it.exists() }?.readText()?.let {
            out["contentFilter"] = mapOf("sha256" to sha256Hex(it.toByteArray()), "version" to "1", "document" to it)
        }
        out.remove("fingerprint")
        out["fingerprint"] = sha256Hex(toJson(out).toByteArray())
        return out
    }

    private fun regionNodes() = parseJson(File(dir, "regions.json").readText()).obj()["nodes"].list().map { it.obj() }

    /** Node id → share link, for the nodes that carry one. */
    private fun nodeLinks(): Map<String, String> =
        regionNodes().mapNotNull { n -> (n["link"] as? String)?.let { (n["id"] as String) to it } }.toMap()

    private fun withBackgroundVersion(bg: Map<String, Any?>): Map<String, Any?> =
        bg + ("version" to (backgroundFile()?.let { sha256Hex(it.readBytes()).take(16) } ?: ""))

    private fun backgroundFile() = dir.listFiles()?.firstOrNull { it.name.startsWith("background.") }

    private fun ruleTags() = File(dir, "rules").listFiles().orEmpty()
        .filter { it.name.endsWith(".json") }.map { it.name.removeSuffix(".json") }.sorted()

    /** "SRS" followed by the rule-set's source JSON, or null for an unknown tag. */
    private fun ruleSetBytes(tag: String): ByteArray? =
        File(dir, "rules/$tag.json").takeIf { tag in ruleTags() }?.let { "SRS".toByteArray() + it.readBytes() }

    /** The AES-GCM envelope {"iv","data"} (standard Base64, data = ciphertext ‖ tag) under a sync key. */
    private fun seal(key: String, plain: String): Map<String, String> {
        val iv = randomBytes(12)
        val data = aesGcm(Base64.getUrlDecoder().decode(key), iv, plain)
        return mapOf("iv" to Base64.getEncoder().encodeToString(iv), "data" to Base64.getEncoder().encodeToString(data))
    }

    /** Base64url(iv ‖ ciphertext ‖ tag) without padding, as ShareCodec.decryptText opens it. */
    private fun sealWithNonce(key: ByteArray, plain: String): String {
        val iv = randomBytes(12)
        return b64url(iv + aesGcm(key, iv, plain))
    }

    private fun aesGcm(key: ByteArray, iv: ByteArray, plain: String): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            doFinal(plain.toByteArray())
        }

    private fun pbkdf2(password: String, salt: String): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt.toByteArray(), 200_000, 256)).encoded

    private fun hmac(key: ByteArray, message: String): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(message.toByteArray()) }

    private fun replyBytes(ex: HttpExchange, bytes: ByteArray?, type: String) =
        if (bytes == null) ex.replyJson(404, mapOf("error" to "not_found")) else ex.reply(200, bytes, type)

    private fun randomBytes(n: Int) = ByteArray(n).also(random::nextBytes)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun b64url(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun gen(link: String) = sha256Hex(link.toByteArray()).take(16)
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
}

/** router-panel --data <folder> --pin <4 letters/digits> [--port 18080] [--nonce-ttl seconds] */
fun startRouterPanel(args: Array<String>) {
    val pin = args.indexOf("--pin").takeIf { it >= 0 }?.let { argValue(args, "--pin").uppercase() }
    val panel = RouterPanel(File(argValue(args, "--data")), pin, argValue(args, "--nonce-ttl", "3600").toLong())
    panel.port = serve(argValue(args, "--port", "18080").toInt(), panel::handle).address.port
    println("router panel for ${panel.routerName} on http://127.0.0.1:${panel.port}/client/v1/${panel.routerId}/")
    if (pin == null) return println("no --pin: pairing answers 404 unpaired")
    println("import link (PIN $pin): ${panel.importLink(panel.newNonce())}")
    panel.shareLinks().forEach { (name, link) -> println("share link for $name: $link") }
}

fun main(args: Array<String>) = startRouterPanel(args)
