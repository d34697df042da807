package com.norletor.app.shared.model

import java.util.Locale
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Parses the openbox:// deep-links that carry router pairings and app shares,
 * and the server URIs they contain.
 */
object ShareLinkParser {

    /** Schemes accepted by [parseServerUri]. */
    private val schemes = setOf("ss", "vless", "tuic", "hysteria2", "hy2", "socks5", "socks")

    /**
     * Router ids must be exactly 32 lowercase hex characters, so an uppercase id is rejected
     * rather than normalised.
     */
    private val routerIdRegex = Regex("^[0-9a-f]{32}$")

    private val shortIdRegex = Regex("^[A-Za-z0-9_-]{1,40}$")

    private val iconRegex = Regex("^[A-Za-z0-9:._-]{1,80}$")

    private val passwordRegex = Regex("^[0-9a-f]{24}$")

    private val groupRegex = Regex("^[0-9a-f]{16}$")

    /** Unpadded base64url payload of a v2 share (`s`). */
    private val signatureRegex = Regex("^[A-Za-z0-9_-]{40,8192}$")

    private val tokenRegex = Regex("^[0-9a-f]{48}$")
    /**
     * 43 base64url characters is the unpadded length of a 32-byte value; '=' padding or the '+'
     * and '/' characters fail the match.
     */
    private val keyRegex = Regex("^[A-Za-z0-9_-]{43}$")

    /**
     * Parses a router pairing link: `openbox://import?v=1&r=...&t=...&k=...`
     * Returns null when the link is invalid.
     */
    fun parseImportV1(value: String): ImportCode? {
        // The prefix check ignores case, but parsing itself just takes everything after the first
        // '?'.
        if (!value.startsWith("openbox://import?", ignoreCase = true)) return null
        val q = parseQuery(value)
        // The version must equal "1" exactly, so a v=2 link yields null here and only
        // parseImportV2 accepts it.
        if (q["v"] != "1") return null
        // If any required field is missing or fails its pattern, the whole link is rejected. The
        // optional name, lan and port fields never cause a rejection.
        val routerId = q["r"]?.takeIf { routerIdRegex.matches(it) } ?: return null
        val token = q["t"]?.takeIf { tokenRegex.matches(it) } ?: return null
        val key = q["k"]?.takeIf { keyRegex.matches(it) } ?: return null
        // A port that is not numeric or falls outside 1..65535 becomes 0, and a missing name or
        // lan becomes an empty string.
        return ImportCode(
            RouterInfo(
                id = routerId,
                name = q["n"].orEmpty(),
                lan = q["lan"].orEmpty(),
                panelPort = q["port"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: 0,
                pub = parsePublicKey(q),
            ),
            ProfileSync(token = token, key = key),
        )
    }

    /**
     * Parses a password-paired router link: `openbox://import?v=2&r=<32hex>&p=<24hex>[&pub&n&lan&port]`.
     * Returns null when the link is invalid.
     */
    fun parseImportV2(value: String): ImportPairing? {
        if (!value.startsWith("openbox://import?", ignoreCase = true)) return null
        val q = parseQuery(value)
        if (q["v"] != "2") return null
        val routerId = q["r"]?.takeIf { routerIdRegex.matches(it) } ?: return null
        val password = q["p"]?.takeIf { passwordRegex.matches(it) } ?: return null
        return ImportPairing(
            RouterInfo(
                id = routerId,
                name = q["n"].orEmpty(),
                lan = q["lan"].orEmpty(),
                panelPort = q["port"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: 0,
                pub = parsePublicKey(q),
            ),
            password,
        )
    }

    /**
     * Parses an [ImportCode] from a JSON payload.
     * The expected format is `{ "importCode": "openbox://import?..." }`.
     */
    fun parseJsonImport(json: String): ImportCode? {
        // Malformed JSON, a non-object root (jsonObject throws) or an importCode that is not a
        // primitive all collapse to null. A JSON null value also gives null, through
        // contentOrNull.
        val code = runCatching {
            val obj = JsonCodec.json.parseToJsonElement(json).jsonObject
            (obj["importCode"] as? JsonPrimitive)?.contentOrNull
        }.getOrNull() ?: return null
        // Only the v1 token/key form is accepted from JSON. A v2 password link inside importCode
        // gives null.
        return parseImportV1(code)
    }

    /**
     * Parses an app share link: `openbox://share?v=1&r=...&link=...`,
     * `openbox://share?v=2&r=...&sid=...&s=...&nm=..&g=..` or
     * `openbox://share?v=3&r=...&sid=...&g=..`. Unknown versions give null.
     */
    fun parseShare(value: String): AppShareCode? {
        if (!value.startsWith("openbox://share?", ignoreCase = true)) return null
        val q = parseQuery(value)
        // The router id is the only field every share version requires. It is checked before the
        // version, so a bad id rejects even unknown versions early.
        val routerId = q["r"]?.takeIf { routerIdRegex.matches(it) } ?: return null
        val router = RouterInfo(
            id = routerId,
            name = q["n"].orEmpty(),
            lan = q["lan"].orEmpty(),
            panelPort = q["port"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: 0,
            pub = parsePublicKey(q),
        )
        // An invalid sid or icon becomes empty instead of rejecting the link. Versions 2 and 3
        // then refuse an empty sid, while v1 tolerates it.
        val sid = q["sid"]?.takeIf { shortIdRegex.matches(it) }.orEmpty()
        val icon = q["ic"]?.takeIf { iconRegex.matches(it) }.orEmpty()
        return when (q["v"]) {
            "1" -> {
                val link = q["link"]?.takeIf { parseServerUri(it) != null } ?: return null
                AppShareCode(link, router, sid, icon)
            }
            "2" -> {
                if (sid.isEmpty()) return null
                // The sealed payload must be 40 to 8192 base64url characters. It stays undecrypted
                // until transformShare runs.
                val sig = q["s"]?.takeIf { signatureRegex.matches(it) } ?: return null
                // The display name is cut to its first 80 characters, and an invalid g is dropped
                // rather than failing a v2 share.
                AppShareCode(
                    link = "", router = router, sid = sid, icon = icon,
                    sealed = sig, serverName = q["nm"].orEmpty().take(80),
                    gen = q["g"]?.takeIf { groupRegex.matches(it) }.orEmpty(),
                )
            }
            "3" -> {
                if (sid.isEmpty()) return null
                // Unlike v2, a v3 share is rejected when g is missing or not exactly 16 lowercase
                // hex characters.
                val gen = q["g"]?.takeIf { groupRegex.matches(it) } ?: return null
                AppShareCode(
                    link = "", router = router, sid = sid, icon = icon,
                    gen = gen,
                )
            }
            else -> null
        }
    }

    /**
     * Decrypts the sealed link of [share] with [contentKey] and returns the share
     * carrying the real link. A key mismatch or unusable decoded link → null.
     */
    fun transformShare(share: AppShareCode, contentKey: String): AppShareCode? =
        if (share.sealed.isEmpty()) {
            // Nothing sealed: the share is usable only if it already has a link.
            share.takeIf { !it.isLinkEmpty }
        } else {
            // The key derivation takes the share's router id and sid as input alongside
            // contentKey, so the same content key yields a different key per router/sid pair.
            val key = ShareCodec.deriveKey(contentKey, ShareCodec.shareMessageBytes(share.router.id, share.sid))
            // Decryption must succeed and the plaintext must parse as a supported server URI.
            // Clearing sealed on the copy means a second transformShare call takes the unsealed
            // branch and returns the share as-is.
            ShareCodec.decryptText(key, share.sealed)?.takeIf { parseServerUri(it) != null }?.let {
                share.copy(link = it, sealed = "")
            }
        }

    /** Reads the optional router public key (`pub`). Absent or malformed → empty. */
    private fun parsePublicKey(q: Map<String, String>): String =
        q["pub"]?.takeIf { JsonCodec.publicKeyRegex.matches(it) }.orEmpty()

    /** Human-readable protocol label for the confirmation sheet. */
    fun protocolDisplayName(scheme: String): String = when (scheme.lowercase(Locale.ROOT)) {
        "ss" -> "Shadowsocks"
        "vless" -> "VLESS"
        "tuic" -> "TUIC"
        "hysteria2", "hy2" -> "Hysteria2"
        "socks5", "socks" -> "SOCKS5"
        else -> scheme
    }

    /** Parses a Shadowsocks / VLESS / TUIC / Hysteria2 / SOCKS5 URI into the info
     *  shown on the confirmation sheet. Returns null if it is not one of those. */
    fun parseServerUri(value: String): LinkInfo? {
        // A value without "://" gets an empty scheme, which is not in the set, so plain text
        // returns null.
        val scheme = value.substringBefore("://", "").lowercase(Locale.ROOT)
        if (scheme !in schemes) return null
        val rest = value.substringAfter("://")
        // The fragment after '#' is the display name and is percent-decoded, so "#My%20Node"
        // becomes "My Node".
        val name = urlDecode(rest.substringAfter('#', "")).trim()
        val main = rest.substringBefore('#')
        // Shadowsocks may use a legacy body where the whole "method:password@host"
        // is base64-encoded (no '@' in the raw text) — decode before locating the host.
        val block = if (scheme == "ss" && '@' !in main) {
            // Only the query is stripped before decoding. If the text fails as both standard and
            // URL-safe base64, the URI is rejected.
            decodeBase64Link(main.substringBefore('?')) ?: return null
        } else {
            main
        }
        // Host is whatever follows the last '@' (the credentials may contain '@'), and
        // the port is whatever follows the last ':' of that host segment.
        val hostPort = block.substringAfterLast('@').substringBefore('/').substringBefore('?')
        val (host, port) = parseHostPort(hostPort) ?: return null
        // An empty or whitespace-only name falls back to "host:port", for example
        // "example.com:443".
        return LinkInfo(scheme, name.ifEmpty { "$host:$port" }, host, port)
    }

    /** Splits `host:port`, tolerating a bracketed IPv6 literal (`[::1]:1234`). */
    private fun parseHostPort(hostPort: String): Pair<String, Int>? {
        val host: String
        val portText: String
        // A bracketed literal keeps the text between the brackets as the host and reads the port
        // only after "]:". For "[::1]:1234" this gives "::1" and 1234.
        if (hostPort.startsWith("[")) {
            host = hostPort.substringAfter('[').substringBefore(']')
            portText = hostPort.substringAfter("]:", "")
        } else {
            host = hostPort.substringBeforeLast(':')
            // Without a ':' the port text is empty, so the parse fails. An unbracketed IPv6
            // address splits at its last colon.
            portText = hostPort.substringAfterLast(':', "")
        }
        val port = portText.toIntOrNull() ?: return null
        // Hosts must be non-empty and ports must be 1..65535. ":80" and "host:0" both give null.
        return if (host.isNotEmpty() && port in 1..65535) host to port else null
    }

    /** Decodes a base64 link segment that may be standard or URL-safe, padded or not. */
    @OptIn(ExperimentalEncodingApi::class)
    private fun decodeBase64Link(segment: String): String? {
        val alphabets = listOf(Base64.Default, Base64.UrlSafe)
        for (alphabet in alphabets) {
            // A return inside runCatching leaves the function on the first alphabet that decodes.
            // A thrown decode error is swallowed, and the next alphabet is tried.
            runCatching {
                return alphabet.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
                    .decode(segment.trim()).decodeToString()
            }
        }
        return null
    }

    /** Query parsing: split params on '&', each at the FIRST '=' (a
     *  value may itself contain '='); a later duplicate key wins; '+' becomes
     *  a space and values are percent-decoded with [urlDecode]. */
    private fun parseQuery(value: String): Map<String, String> =
        value.substringAfter('?').split('&').mapNotNull { param ->
            val key = param.substringBefore('=', "").takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            // '+' is turned into a space before percent-decoding, so a literal plus must be sent
            // as %2B.
            val raw = param.substringAfter('=').replace('+', ' ')
            key to urlDecode(raw)
        }.toMap()

    /** Percent-decode as UTF-8; a malformed escape stays literal. */
    fun urlDecode(s: String): String {
        // Strings without '%' skip the byte buffer and are returned unchanged.
        if ('%' !in s) return s
        val bytes = ArrayList<Byte>(s.length)
        var start = 0

        // Appends the not-yet-copied literal text before [end] as UTF-8 bytes.
        fun flushLiteral(end: Int) {
            if (end > start) {
                for (b in s.substring(start, end).encodeToByteArray()) bytes.add(b)
            }
        }

        var i = 0
        while (i < s.length) {
            // An escape needs two characters after '%' that parse as a base-16 number. "%zz" and a
            // trailing "%4" fall through and are kept as literal text.
            if (s[i] == '%' && i + 2 < s.length) {
                val hi = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (hi != null) {
                    flushLiteral(i)
                    // Escaped bytes are gathered raw so multi-byte sequences decode together.
                    // "a%C3%A9" collects 61 C3 A9 and yields "aé".
                    bytes.add(hi.toByte())
                    i += 3
                    // start marks where the next literal run begins, just past the consumed
                    // escape.
                    start = i
                    continue
                }
            }
            i += 1
        }
        flushLiteral(s.length)
        // The collected bytes are decoded as UTF-8 in one pass. Invalid sequences become
        // replacement characters instead of throwing.
        return bytes.toByteArray().decodeToString()
    }
}
