/*
 * Manages ruleset `.srs` files and per-tag flip JSON files under the tunnel work directory. It
 * combines a read-only bundle, described by a manifest, with files cached on disk. The manifest is
 * parsed lazily, once, into bundledMap, which decides whether a name counts as bundled. A
 * `.bundled` marker file in the rulesets dir records which `.srs` files were copied from the
 * bundle and under which hash. installRulesets and pruneRulesets keep the markers and the copies
 * in step. listUnknown treats only files absent from both markers and manifest as cache-owned, so
 * the PreferenceStore methods never delete bundle copies. Every write goes through a temp file and
 * FileMover.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.RuleJsonKt
import com.norletor.app.shared.platform.PreferenceStore
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Ruleset and flip-slot files under [DesktopPaths].
 *
 * Bundled rulesets are listed by `manifest.json` in [bundledDir].
 *
 * [getKeys] = bundled ∪ cached. [putBlob] writes `.srs` files into the rulesets dir.
 */
class RulesetCache(
    private val paths: DesktopPaths,
    private val bundledDir: File?,
) : PreferenceStore {

    /**
     * Volatile, so a listener set on one thread is seen by putFlag on another. It receives the
     * path relative to the work dir and the JSON text.
     */
    @Volatile private var onChange: ((String, String) -> Unit)? = null
    fun setOnChange(f: ((String, String) -> Unit)?) { onChange = f }

    /** ruleset name → hash of each bundled ruleset, read from `manifest.json` in [bundledDir]. */
    val bundledMap: Map<String, String> by lazy { readManifest() }

    /** Names of `.srs` files in the rulesets dir that have no marker entry and are not bundled. */
    fun listUnknown(): Set<String> {
        // Markers are keyed by the full file name including .srs. The marker check below therefore
        // uses it.name before the suffix is stripped, while the bundled check uses the bare name.
        val markers = loadMarkers()
        // listFiles returns null for a missing or unreadable dir, which orEmpty turns into no
        // files.
        return paths.rulesetsDir.listFiles().orEmpty()
            .filter { it.name.endsWith(".srs") && it.name !in markers }
            .map { it.name.removeSuffix(".srs") }
            .filter { it !in bundledMap }
            .toSet()
    }

    /** Union of bundled + cached rulesets. */
    override fun getKeys(): Set<String> = bundledMap.keys + listUnknown()

    /** Whether [name] is in the bundled manifest. */
    override fun containsKey(name: String): Boolean = name in bundledMap

    /** Write a ruleset file into the rulesets dir. */
    override fun putBlob(name: String, bytes: ByteArray) {
        // mkdirs comes first because writeAtomic creates its .tmp beside the target and needs the
        // directory to exist.
        paths.rulesetsDir.mkdirs()
        writeAtomic(File(paths.rulesetsDir, "$name.srs"), bytes)
    }

    /**
     * The hash of [name]: the manifest hash for bundled names, or sha256 of the bytes of an unknown cached file.
     * Null when neither applies.
     */
    override fun getValue(name: String): String? {
        bundledMap[name]?.let { return it }
        // Bundled names have already returned above, so only cache-owned files are hashed here; a
        // marker-tracked copy with no manifest entry gives null.
        if (name !in listUnknown()) return null
        // The whole file is read into memory to hash it.
        return sha256Hex(File(paths.rulesetsDir, "$name.srs").readBytes())
    }

    /** Delete cache-only ruleset files not in [keep]. Bundled rulesets are not managed by the cache. */
    override fun setKeys(keep: Set<String>) {
        // Names in keep are subtracted out. The result of delete is ignored, so a file that cannot
        // be removed simply stays.
        for (name in listUnknown() - keep) File(paths.rulesetsDir, "$name.srs").delete()
    }

    /** Write the flip slot `flip/<tag>.json` and report a change to [onChange]. */
    override fun putFlag(tag: String, value: Boolean) {
        val json = RuleJsonKt.buildRulesJson(value)
        // onChange fires only when the file content actually changed, so writing the same value
        // again is silent.
        if (writeFlipJsonIfChanged(tag, json)) onChange?.invoke("flip/$tag.json", json)
    }

    /** Write [jsonText] to `flip/<tag>.json` only if the on-disk content differs. Returns whether the file was (re)written. */
    fun writeFlipJsonIfChanged(tag: String, jsonText: String): Boolean = writeJsonIfChanged(paths.flipDir, tag, jsonText)

    /** Write [jsonText] to `<name>.json` in the rulesets dir only if the on-disk content differs. Returns whether the file was (re)written. */
    fun writeRulesetJsonIfChanged(name: String, jsonText: String): Boolean = writeJsonIfChanged(paths.rulesetsDir, name, jsonText)

    /** Write `<dir>/<name>.json` only when the on-disk content differs. */
    private fun writeJsonIfChanged(dir: File, name: String, jsonText: String): Boolean {
        dir.mkdirs()
        val file = File(dir, "$name.json")
        // The full text is compared and the write skipped when identical; a missing file is always
        // written.
        if (file.isFile && file.readText() == jsonText) return false
        writeAtomic(file, jsonText.toByteArray())
        return true
    }

    // region Integrity markers + ruleset (un)deployment

    private val markerFile: File get() = File(paths.rulesetsDir, ".bundled")

    /** `<name>.srs` → hash of every ruleset deployed from the bundle, read from the marker file. */
    @Synchronized
    fun loadMarkers(): MutableMap<String, String> = markerFile.takeIf { it.isFile }?.readLines().orEmpty()
        .mapNotNull { line -> line.split(" ").takeIf { it.size == 2 }?.let { it[0] to it[1] } }
        .toMap().toMutableMap()

    /**
     * Synchronized on the instance, like loadMarkers, installRulesets and pruneRulesets, so the
     * read-modify-write of the marker file in those methods cannot interleave.
     */
    @Synchronized
    private fun saveMarkers(m: Map<String, String>) {
        paths.rulesetsDir.mkdirs()
        // Each line is `<name>.srs <hash>`, matching the single-space split in loadMarkers; an
        // empty map writes an empty file.
        writeAtomic(markerFile, m.entries.joinToString("\n") { "${it.key} ${it.value}" }.toByteArray())
    }

    /** (Re)copy each bundled ruleset in [names] whose marker differs from its bundled hash or whose `.srs` is missing,
     *  and record marker = bundledMap hash. Returns the full marker map. */
    @Synchronized
    fun installRulesets(names: Collection<String>): MutableMap<String, String> {
        paths.rulesetsDir.mkdirs()
        val m = loadMarkers()
        for (name in names) {
            // Names missing from the manifest are skipped and get no marker.
            val expected = bundledMap[name] ?: continue       // not bundled
            val dest = File(paths.rulesetsDir, "$name.srs")
            // The copy is skipped only when the marker matches the manifest hash and the file
            // exists. E.g. marker abc with manifest def means the file is copied again and the
            // marker becomes def; a deleted .srs is also recopied.
            if (m["$name.srs"] == expected && dest.isFile) continue
            // If the bundle lacks the file, the name is skipped and any old marker for it stays.
            val src = bundledFile(name)?.takeIf { it.isFile } ?: continue
            writeAtomic(dest, src.readBytes())
            m["$name.srs"] = expected
        }
        // Saved once after the loop, even when nothing changed.
        saveMarkers(m)
        return m
    }

    /** Remove from rulesetsDir every tracked ruleset NOT in [selectedNames] or no longer bundled (delete + drop marker);
     *  then delete any untracked `.srs` that carries a bundled ruleset's name. */
    @Synchronized
    fun pruneRulesets(selectedNames: Set<String>) {
        val m = loadMarkers()
        // Iterates over a copy of the keys because entries are removed from m inside the loop.
        for (key in m.keys.toList()) {
            val name = key.removeSuffix(".srs")
            // A tracked file survives only while still selected and still in the manifest. E.g.
            // marker geo.srs with geo selected but dropped from the manifest is deleted.
            if (name in selectedNames && name in bundledMap) continue
            File(paths.rulesetsDir, key).delete(); m.remove(key)
        }
        // Untracked sweep: delete a file only when NOT tracked AND named like a bundled ruleset.
        paths.rulesetsDir.listFiles().orEmpty().forEach { file ->
            if (file.name.endsWith(".srs") && file.name !in m && file.name.removeSuffix(".srs") in bundledMap) file.delete()
        }
        // The sweep only touches files not in m, so m already reflects every deletion when saved.
        saveMarkers(m)
    }

    // endregion

    /** Bundled `<name>.srs` in [bundledDir], or null. */
    fun bundledFile(name: String): File? = bundledDir?.takeIf { name in bundledMap }?.let { File(it, "$name.srs") }

    /**
     * Expects a top-level `files` object mapping `<name>.srs` to a hash string, and ignores other
     * keys. A missing dir, missing manifest, parse error, absent `files` key or non-primitive hash
     * all make the whole result empty.
     */
    private fun readManifest(): Map<String, String> {
        val dir = bundledDir ?: return emptyMap()
        val m = File(dir, "manifest.json").takeIf { it.isFile } ?: return emptyMap()
        return runCatching {
            JsonCodec.json.parseToJsonElement(m.readText()).jsonObject["files"]!!.jsonObject
                .filterKeys { it.endsWith(".srs") }
                .map { (f, hash) -> f.removeSuffix(".srs") to hash.jsonPrimitive.content }
                .toMap()
        }.getOrDefault(emptyMap())
    }

    companion object {
        /** Writes [bytes] to a `.tmp` sibling of [target], then moves it onto [target] with [FileMover]. */
        fun writeAtomic(target: File, bytes: ByteArray) {
            // The temp file is the target's name plus .tmp in the same directory, e.g. geo.srs.tmp
            // next to geo.srs.
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeBytes(bytes)
            FileMover.moveFile(tmp, target)
        }

        /** sha256 of [bytes] as lowercase hex. */
        fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
