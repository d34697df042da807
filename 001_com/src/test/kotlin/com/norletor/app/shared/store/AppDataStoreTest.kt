/*
 * Checks that AppDataStore keeps profiles, the active profile and per-profile settings in a
 * KeyValueStore. It writes through one store and then reads a fresh store over the same temp
 * folder.
 */
package com.norletor.app.shared.store

import com.norletor.app.shared.model.AppShareCode
import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.platform.KeyValueStore
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class AppDataStoreTest {
    @TempDir
    lateinit var dir: File

    /** One file per key in the temp folder. */
    private inner class FolderStore : KeyValueStore {
        /**
         * A key without a file reads as null.
         */
        override fun getString(key: String) = File(dir, key).takeIf { it.exists() }?.readText()
        override fun putString(key: String, value: String) = File(dir, key).writeText(value)
        override fun remove(key: String) { File(dir, key).delete() }
        override fun getBytes(key: String) = File(dir, key).takeIf { it.exists() }?.readBytes()
        override fun putBytes(key: String, value: ByteArray) = File(dir, key).writeBytes(value)
    }

    @Test
    fun keepsProfilesAndPerProfileSettingsAcrossRestarts() {
        val store = AppDataStore(FolderStore())
        // Two space-separated links import as two nodes into one plain share profile, which
        // becomes active.
        assertEquals(2, store.importShareLinks("socks5://127.0.0.1:1#A socks5://127.0.0.1:2#B", emptyList()))
        val plain = store.state.value.activeProfileId!!
        store.setIpv6(true)
        // A resolved share code lands in its router's profile, which becomes active with default settings.
        val code = AppShareCode("socks5://127.0.0.1:3#C", RouterInfo(id = "r1", name = "Home"), sid = "n1", gen = "0123456789abcdef")
        // The code with an empty link is skipped, so only one node is counted.
        assertEquals(1, store.importShareLinks("", listOf(code, code.copy(link = ""))))
        assertFalse(store.state.value.ipv6)
        // After this call plain is the active profile again in the restored state, and its ipv6
        // setting shows at the top level.
        store.selectProfileNode(plain, "B")

        val restored = AppDataStore(FolderStore()).state.value
        assertEquals(plain, restored.activeProfileId)
        assertEquals(listOf("share", "share"), restored.profiles.map { it.kind })
        assertEquals("B", restored.profiles.first { it.id == plain }.activeNode)
        assertTrue(restored.ipv6)
        val shared = restored.profiles.first { it.router?.id == "r1" }
        val node = shared.nodes.single()
        // The node takes its tag from the link's fragment and its sid and gen from the code, and
        // it is marked genVerified.
        assertEquals(listOf("C", "n1", "0123456789abcdef", true), listOf(node.tag, node.sid, node.gen, node.genVerified))
        assertFalse(restored.profileSettings!!.getValue(shared.id).ipv6)
    }
}
