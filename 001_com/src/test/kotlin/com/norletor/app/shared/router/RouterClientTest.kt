/*
 * Drives the router client against a stub panel served on a free port with the PIN AB12. Pairing
 * runs in order: pairingChallenge gives a nonce, a key is derived from the PIN and the nonce,
 * login receives the HMAC proof, and the sealed reply opens with that key to give a token and a
 * bundle key. The token then unlocks the settings envelope and the rule sets.
 */
package com.norletor.app.shared.router

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.model.ShareCodec
import com.norletor.app.shared.platform.CryptoHelper
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import stubs.servers.RouterPanel
import stubs.servers.serve

class RouterClientTest {
    private val panel = RouterPanel(File("../stubs/data/router"), "AB12", 3600)
    /**
     * Property initializers run in order, so panel.port is set before info reads it.
     */
    private val server = serve(0, panel::handle).also { panel.port = it.address.port }
    private val info = RouterInfo(id = panel.routerId, lan = "127.0.0.1", panelPort = panel.port)
    private val client = create(null)

    @AfterTest
    fun stop() = server.stop(0)

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    private suspend fun nonce() = (client.pairingChallenge(info, "") as PairingState2.PairingReady).nonce

    @Test
    fun pairsWithThePinThenFetchesRegionsTheSealedBundleAndARuleSet() = runBlocking {
        val nonce = nonce()
        val key = ShareCodec.deriveKey("AB12", ShareCodec.pairMessageBytes(info.id, nonce))
        val sealed = (client.login(info, nonce, ShareCodec.sealPairToken(key, nonce), "") as UnlockState.UnlockOk).sealed
        val pairing = JsonCodec.json().parseToJsonElement(ShareCodec.decryptText(key, sealed)!!).jsonObject
        val token = pairing.str("token")

        val regions = client.fetchRegions(info)!!
        assertEquals(listOf("cn", "global"), regions.groups.map { it.id })
        assertEquals(listOf("node-a", "node-b", "node-c"), regions.nodes.map { it.id })

        // The settings body is an envelope of base64 iv and data, decrypted with AES-GCM under the
        // base64url key from the pairing reply.
        val envelope = JsonCodec.json().parseToJsonElement((client.fetchRouterSettings(info, token) as PairingState.Ok).body).jsonObject
        val b64 = Base64.getDecoder()
        val plain = CryptoHelper.decryptAesGcm(Base64.getUrlDecoder().decode(pairing.str("key")), b64.decode(envelope.str("iv")), b64.decode(envelope.str("data")))
        val bundle = JsonCodec.json().parseToJsonElement(plain.decodeToString()).jsonObject
        assertEquals(listOf("open-box-client", info.id), listOf(bundle.str("format"), bundle.getValue("router").jsonObject.str("id")))

        // The ads rule set comes back as bytes whose first three spell SRS.
        assertEquals("SRS", client.fetchBytes(info, token, "ads")!!.copyOf(3).decodeToString())
        // A tag outside the host pattern is refused before any request.
        assertNull(client.fetchBytes(info, token, "../ads"))
    }

    @Test
    fun mapsPanelRefusalsToStates() = runBlocking {
        // A wrong proof, a token the panel does not know and an unknown node each map to their own
        // state instead of throwing.
        assertEquals(UnlockState.UnlockWrongCode(4), client.login(info, nonce(), "wrong", ""))
        assertEquals(PairingState.Unpaired, client.fetchRouterSettings(info, "0".repeat(48)))
        assertEquals(PairingState2.PairingUnpaired, client.pairingChallenge(info, "no-such-node"))
        // A 404 without the "unpaired" error means the panel lacks the endpoint.
        assertEquals(PairingState2.PairingUnsupported, client.pairingChallenge(info.copy(id = "0".repeat(32)), ""))
    }
}
