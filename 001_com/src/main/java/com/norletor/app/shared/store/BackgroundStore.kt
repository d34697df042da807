/*
 * Keeps a persisted map from background id to display name, plus one image file per id, all in the
 * injected KeyValueStore. The map is loaded once at construction and changed in memory. After
 * every save or removal the whole map is rewritten as JSON, so the stored index stays in step with
 * the image files.
 */
package com.norletor.app.shared.store

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.platform.KeyValueStore
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class BackgroundStore(private val storage: KeyValueStore) {
  private companion object {
    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())
  }

  // id -> background name, persisted in "backgrounds.json"; unreadable or missing data yields an empty map
  private var backgrounds: MutableMap<String, String> = run {
    val raw = storage.getString("backgrounds.json") ?: return@run mutableMapOf()
    runCatching { JsonCodec.json().decodeFromString(mapSerializer, raw) }
      .getOrElse { mutableMapOf() }
      .toMutableMap()
  }

  private fun backgroundFileName(id: String) = "background-$id.img"

  fun getBackgroundName(id: String): String? = backgrounds[id]

  /**
   * An image is looked up only when the id has a name. One reserved name is served from
   * EncodedImageBytes.bytes instead of being read from storage.
   */
  fun readBackground(id: String): ByteArray? = backgrounds[id]?.let { name ->
    if (name == "c186487334799882") EncodedImageBytes.bytes
    else storage.getBytes(backgroundFileName(id))
  }

  /**
   * The image bytes are written before the index entry, so the name is recorded only after its
   * file write call has returned.
   */
  fun saveBackground(id: String, name: String, bytes: ByteArray) {
    storage.putBytes(backgroundFileName(id), bytes)
    backgrounds[id] = name
    storage.putString("backgrounds.json", JsonCodec.json().encodeToString(mapSerializer, backgrounds))
  }

  fun removeBackground(id: String) {
    // An unknown id returns early, so nothing is deleted and the index is not rewritten.
    if (!backgrounds.containsKey(id)) return
    storage.remove(backgroundFileName(id))
    backgrounds.remove(id)
    storage.putString("backgrounds.json", JsonCodec.json().encodeToString(mapSerializer, backgrounds))
  }
}
