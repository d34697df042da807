/*
 * Checks ShareLinkParser and ShareCodec on server URIs, import links, sealed shares and pairing
 * proofs. The sealed-share test builds its ciphertext with the JDK's AES-GCM, and the pairing test
 * computes HMAC-SHA256 directly. Both therefore pin the byte formats the codec must read and
 * produce.
 */
package com.norletor.app.shared.model

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ShareLinkParserTest {
    private val rid = "0123456789abcdef0123456789abcdef"

    @Test
    fun serverUrisGiveHostAndNameOrNull() {
        // The fragment is percent-decoded into the name. Legacy ss, given as base64 with no
        // fragment, takes host:port as its name. The brackets around an IPv6 host are dropped.
        // vmess without a readable host, or a port of 0, gives null.
        assertEquals(LinkInfo("vless", "My Node", "example.com", 443), ShareLinkParser.parseServerUri("vless://id@example.com:443?x=1#My%20Node"))
        val legacySs = Base64.getEncoder().encodeToString("aes-128-gcm:pw@10.0.0.1:8388".toByteArray())
        assertEquals(LinkInfo("ss", "10.0.0.1:8388", "10.0.0.1", 8388), ShareLinkParser.parseServerUri("ss://$legacySs"))
        assertEquals("::1", ShareLinkParser.parseServerUri("hy2://pw@[::1]:1234")?.host)
        assertNull(ShareLinkParser.parseServerUri("vmess://abc"))
        assertNull(ShareLinkParser.parseServerUri("socks5://host:0"))
    }

    @Test
    fun importLinksCarryRouterAndSecrets() {
        val key = "A".repeat(43)
        val v1 = ShareLinkParser.parseImportV1("openbox://import?v=1&r=$rid&t=${"ab".repeat(24)}&k=$key&lan=127.0.0.1&port=8080&pub=https://r.example")!!
        // With no name in the link the router's name is empty, and panelBases lists the LAN panel
        // as http with its port before the public base.
        assertEquals(RouterInfo(rid, "", "127.0.0.1", 8080, "https://r.example"), v1.router)
        assertEquals(listOf("http://127.0.0.1:8080", "https://r.example"), v1.router.panelBases)
        assertEquals(ProfileSync("ab".repeat(24), key), v1.sync)
        assertNull(ShareLinkParser.parseImportV1("openbox://import?v=2&r=$rid&t=${"ab".repeat(24)}&k=$key"))
        val v2 = ShareLinkParser.parseImportV2("openbox://import?v=2&r=$rid&p=${"c".repeat(24)}&port=99999")!!
        // Port 99999 is out of range, so the panel port falls back to 0.
        assertEquals(0, v2.router.panelPort)
        assertEquals("c".repeat(24), v2.nonce)
        // The importCode field of a JSON body is parsed as a v1 link, and because it has no lan,
        // port or pub it gives empty strings and port 0.
        assertEquals(v1.copy(router = v1.router.copy(lan = "", panelPort = 0, pub = "")),
            ShareLinkParser.parseJsonImport("""{"importCode":"openbox://import?v=1&r=$rid&t=${"ab".repeat(24)}&k=$key"}"""))
    }

    @Test
    fun sealedShareOpensOnlyWithItsKey() {
        val link = "vless://id@127.0.0.1:4433#Home"
        val contentKey = "share-secret"
        val key = ShareCodec.deriveKey(contentKey, "openbox-share:$rid:s1".toByteArray())
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // The sealed form is the 12-byte IV followed by the ciphertext and its 128-bit tag,
            // sent as base64url without padding in the s parameter.
            iv + doFinal(link.toByteArray())
        }
        val s = Base64.getUrlEncoder().withoutPadding().encodeToString(sealed)
        val share = ShareLinkParser.parseShare("openbox://share?v=2&r=$rid&sid=s1&s=$s&nm=Home&g=${"1".repeat(16)}")!!
        assertEquals("Home", share.serverName)
        assertEquals(link, ShareLinkParser.transformShare(share, contentKey)?.link)
        assertNull(ShareLinkParser.transformShare(share, "wrong"))
        // A v3 share without g is refused, while one with g parses even without s.
        assertNull(ShareLinkParser.parseShare("openbox://share?v=3&r=$rid&sid=s1"))
        assertEquals("1".repeat(16), ShareLinkParser.parseShare("openbox://share?v=3&r=$rid&sid=s1&g=${"1".repeat(16)}")?.gen)
    }

    @Test
    fun pairProofIsHmacOfTheNonce() {
        val key = ShareCodec.deriveKey("AB12", ShareCodec.pairMessageBytes(rid, "n1"))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal("openbox-pair-v1:n1".toByteArray())
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(mac), ShareCodec.sealPairToken(key, "n1"))
        // normalizeCode uppercases the code and drops the dash and the space.
        assertEquals("AB12", ShareCodec.normalizeCode("ab-1 2"))
    }
}
