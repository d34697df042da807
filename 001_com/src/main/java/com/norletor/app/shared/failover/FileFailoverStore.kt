/*
 * Stores one group's entries as a JSON file, decoding them with parseGroups and encoding them with
 * encodeGroups. Writes go to a sibling temporary file that then replaces the target.
 */
package com.norletor.app.shared.failover

import java.io.File
import kotlinx.serialization.json.JsonObject

/**
 * 그룹 하나를 파일 하나에 저장하는 [CacheStore] 입니다.
 *
 * 쓰기는 같은 디렉터리의 임시 파일에 먼저 쓴 뒤 이름 변경으로 마무리하고, 이름 변경이 실패하면 내용을
 * 직접 복사합니다. 파일을 읽지 못하면 null 을 넘겨 파싱합니다.
 */
internal class FileFailoverStore(private val file: File) : CacheStore {

    /**
     * Any read failure, such as a missing file, passes null to parseGroups instead of throwing.
     */
    override fun getEntries(): Map<String, JsonObject> =
        FailoverGroups.parseGroups(runCatching { file.readText() }.getOrNull())

    override fun setEntries(entries: Map<String, JsonObject>) {
        file.parentFile?.mkdirs()
        // The temporary file sits in the same directory as the target, so the rename stays within
        // one directory.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(FailoverGroups.encodeGroups(entries))
        // If the rename fails, the content is copied into the target and the temporary file is
        // removed.
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }
}
