/*
 * Builds the engine config for one request in either share or full mode, combining the mode's
 * section of the request with host-specific fields: the loopback Clash API, ports, rule-set lists
 * and paths, log level, direct answers and an optional googleCn block. Local fields are added
 * after the request body, so they replace any same-named keys the body carried. Alongside the
 * config it gathers what the caller must prepare separately: flip switches, inline rule-file
 * contents and the geoip tags to compute, all returned in a BuiltConfig. BuiltConfig.query then
 * serializes the config and passes it to the runner entry point that matches the mode.
 * localRuleSetPaths and ruleSetNames separately scan route.rule_set for local rule-set files.
 */
package com.norletor.app.desktop

import com.norletor.app.desktop.JsonStrings.getString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 把"共享 URL"或"完整分流文本"加上本机运行要填的部分拼成 config。
 * 路径、端口这些跟本机相关的在这里填。
 */
object RoutingConfigBuilder {

    /** 一份拼好的 config,连同它引用到的开关、内联规则文件名、和要现算的 geoip 列表。 */
    class BuiltConfig(
        private val mode: String,             // "share" / "full"
        private val config: JsonObject,
        val flags: Map<String, Boolean>,       // 完整模式的 obflip- 开关
        val ruleFiles: Map<String, String>,    // 完整模式内联文件名 -> 内容
        val geoipSets: Set<String>,            // 要现算的 geoip tag
    ) {
        /**
         * The config is serialized on every call, and any mode other than "share" goes to
         * queryFullConfig; buildConfig only ever creates "share" or "full".
         */
        fun query(runner: EngineRunner): String =
            if (mode == "share") runner.queryShareConfig(config.toString())
            else runner.queryFullConfig(config.toString())
    }

    /**
     * 把 body 加上本机运行要填的部分,拼成一份 config。
     * @param request  App 收到的请求 JSON
     * @param ruleSets 能用的常用规则集名
     * @param ruleSetPath 填进 config 的 ruleSetPath
     * @param listenPort Clash API 在 127.0.0.1 上的监听端口
     * @param appProxyPort App 代理规则的入口端口
     * @param secret Clash API secret
     */
    fun buildConfig(
        request: JsonObject,
        ruleSets: List<String>,
        ruleSetPath: String,
        listenPort: Int,
        appProxyPort: Int,
        secret: String,
        directAnswers: List<String>,
        /** googleCn 段的 rewritePort 和 dnsInPort;null 时 config 不带这段。 */
        googleCn: Pair<Int, Int>? = null,
    ): BuiltConfig {
        // Clash API 只监听回环地址,并带上 secret
        val clashApi = JsonObject(mapOf(
            "listen" to JsonPrimitive("127.0.0.1:$listenPort"),
            "secret" to JsonPrimitive(secret),
        ))
        // 日志等级带进 config,缺省 warn
        val logLevel = getString(request, "logLevel") ?: "warn"
        // Empty unless googleCn is given, so adding it to the config map then changes nothing; for
        // example, Pair(5353, 5354) yields rewritePort 5353 and dnsInPort 5354.
        val googleCnExtra = googleCn?.let {
            mapOf("googleCn" to JsonObject(mapOf(
                "rewritePort" to JsonPrimitive(it.first),
                "dnsInPort" to JsonPrimitive(it.second),
            )))
        }.orEmpty()
        // A missing or non-string mode makes getString return null, and toString turns that into
        // "null", which reaches the else branch.
        return when (val mode = getString(request, "mode").toString()) {
            "share" -> {
                // jsonObject throws if share is present but is not an object.
                val share = request["share"]?.jsonObject
                    ?: throw IllegalArgumentException("请求里没有 share")
                // 共享 URL 模式:share 原样保留,再加上本机字段
                val config = JsonObject(share + mapOf(
                    "clashApi" to clashApi,
                    "appProxyPort" to JsonPrimitive(appProxyPort),
                    "ruleSetDir" to JsonPrimitive("rulesets"),
                    "ruleSets" to JsonArray(ruleSets.map { JsonPrimitive(it) }),
                    "logLevel" to JsonPrimitive(logLevel),
                    "ruleSetPath" to JsonPrimitive(ruleSetPath),
                    "directAnswers" to JsonArray(directAnswers.map { JsonPrimitive(it) }),
                ) + googleCnExtra)
                // Share mode has no flags or rule files, and its geoip tags are read from the
                // original share body.
                BuiltConfig(mode, config, emptyMap(), emptyMap(), collectUserGeoip(share))
            }
            "full" -> {
                val full = request["full"]?.jsonObject
                    ?: throw IllegalArgumentException("请求里没有 full")
                // 完整分流文本模式:obflip- 开关和 obnode-direct 内联规则文件
                val flags = mutableMapOf<String, Boolean>()
                (full["flags"]?.jsonArray ?: emptyList()).forEach { elem ->
                    val obj = elem.jsonObject
                    // A missing tag becomes an empty string, which fails the regex and is
                    // rejected.
                    val tag = getString(obj, "tag").orEmpty()
                    if (!flipTagRegex.matches(tag)) {
                        throw IllegalArgumentException("开关名不对:$tag")
                    }
                    // If "on" is missing or not a boolean, the switch is off; a repeated tag keeps
                    // the value from its last entry.
                    flags[tag] = obj["on"]?.jsonPrimitive?.booleanOrNull ?: false
                }
                // The keys of this map are limited by directNodeNameRegex, so it holds at most two
                // files.
                val ruleFiles = mutableMapOf<String, String>()
                (full["ruleFiles"]?.jsonObject ?: kotlinx.serialization.json.JsonObject(emptyMap())).forEach { (name, json) ->
                    if (!directNodeNameRegex.matches(name)) {
                        throw IllegalArgumentException("节点站点直连文件名不对:$name")
                    }
                    // The file content is kept as serialized JSON, and a value that is not an
                    // object throws.
                    ruleFiles[name] = json.jsonObject.toString()
                }
                // The ruleFiles key from the body is replaced by a list of file names only, since
                // the contents travel in BuiltConfig; unlike share mode, no ruleSetDir is added.
                val config = JsonObject(full + mapOf(
                    "ruleFiles" to JsonArray(ruleFiles.keys.map { JsonPrimitive(it) }),
                    "clashApi" to clashApi,
                    "appProxyPort" to JsonPrimitive(appProxyPort),
                    "ruleSets" to JsonArray(ruleSets.map { JsonPrimitive(it) }),
                    "logLevel" to JsonPrimitive(logLevel),
                    "ruleSetPath" to JsonPrimitive(ruleSetPath),
                    "directAnswers" to JsonArray(directAnswers.map { JsonPrimitive(it) }),
                ) + googleCnExtra)
                // geoip 标签从 entry 里收
                val geoipSets = full["entry"]?.jsonObject?.let { collectGeoipTags(it) } ?: emptySet()
                // geoipSets comes from passing the entry object itself to collectGeoipTags, so
                // that function's lookups are made inside entry.
                BuiltConfig(mode, config, flags, ruleFiles, geoipSets)
            }
            else -> throw IllegalArgumentException("不认识的模式:$mode")
        }
    }

    /**
     * For example, obflip-cn-direct passes, while obflip-CN and a bare obflip- fail.
     */
    private val flipTagRegex = Regex("^obflip-[a-z0-9-]{1,40}$")
    /**
     * Only the exact names obnode-direct and obnode-direct-ip match.
     */
    private val directNodeNameRegex = Regex("^obnode-direct(-ip)?$")

    /**
     * 从 request 的 route.rule_set 挑出 type 为 local、路径在 `rulesets/` 或 `flip/` 下的 path。
     */
    fun localRuleSetPaths(request: JsonObject): Set<String> {
        // A missing route or rule_set gives an empty result, but either one present with the wrong
        // JSON type throws.
        val ruleSets = request["route"]?.jsonObject?.get("rule_set")?.jsonArray ?: emptyList()
        return ruleSets.mapNotNull { ruleSet ->
            val obj = ruleSet as? JsonObject ?: return@mapNotNull null
            val path = getString(obj, "path") ?: return@mapNotNull null
            // For example, {type: local, path: flip/a.json} is kept, while a remote entry or a
            // local path outside the two folders is dropped; the set removes duplicates.
            if (getString(obj, "type") == "local" &&
                (path.startsWith("rulesets/") || path.startsWith("flip/"))
            ) path else null
        }.toSet()
    }

    /**
     * request 里用到的常用规则集名(去扩展例如 `rulesets/geosite-cn.srs` -> `geosite-cn`)。
     * 只挑 `rulesets/` 下的 `.srs`。
     */
    fun ruleSetNames(request: JsonObject): Set<String> =
        localRuleSetPaths(request)
            .filter { it.startsWith("rulesets/") && it.endsWith(".srs") }
            .map { it.removePrefix("rulesets/").removeSuffix(".srs") }
            .toSet()

    /** 从 entry.needSets、bypass.sets、bypass.pending 里的 sets 和 against 的 geoip 收 geoip 标签。 */
    private fun collectGeoipTags(request: JsonObject): Set<String> {
        val out = mutableSetOf<String>()
        val entry = request["entry"]?.jsonObject
        addGeoipStrings(out, entry?.get("needSets"))
        // The safe cast skips a bypass that is not an object, whereas the entry lookup above
        // throws in that case.
        val bypass = request["bypass"] as? JsonObject
        addGeoipStrings(out, bypass?.get("sets"))
        val pending = (bypass?.get("pending") as? JsonArray) ?: kotlinx.serialization.json.JsonArray(emptyList())
        for (p in pending) {
            val pendingObj = p as? JsonObject ?: continue
            addGeoipStrings(out, pendingObj["sets"])
            // Each against rule adds its own geoip array; entries that are not objects are
            // skipped.
            val against = (pendingObj["against"] as? JsonArray) ?: kotlinx.serialization.json.JsonArray(emptyList())
            for (rule in against) {
                addGeoipStrings(out, (rule as? kotlinx.serialization.json.JsonObject)?.get("geoip"))
            }
        }
        return out
    }

    /** 共享 URL 模式:从 group.rules 和 userRules 里 type 为 geoip 的规则收标签(`geoip-` 加 value)。 */
    private fun collectUserGeoip(request: JsonObject): Set<String> {
        val out = mutableSetOf<String>()
        addGeoipRules(out, (request["group"] as? JsonObject)?.get("rules"))
        addGeoipRules(out, request["userRules"])
        return out
    }

    private fun addGeoipStrings(out: MutableSet<String>, elem: JsonElement?) {
        val arr = elem as? JsonArray ?: return
        arr.forEach {
            // JsonNull is skipped; only contents starting with geoip- are kept, so numbers and
            // other strings never match.
            val s = (it as? JsonPrimitive)?.contentOrNull ?: return@forEach
            if (s.startsWith("geoip-")) out.add(s)
        }
    }

    private fun addGeoipRules(out: MutableSet<String>, elem: JsonElement?) {
        val arr = elem as? JsonArray ?: return
        arr.forEach {
            val obj = it as? kotlinx.serialization.json.JsonObject ?: return@forEach
            // For example, a value of " cn " gives geoip-cn, while a missing value gives just
            // geoip-.
            if (getString(obj, "type") == "geoip") {
                // value 两边去空格后加 geoip- 前缀
                out.add("geoip-" + (getString(obj, "value") ?: "").trim())
            }
        }
    }
}
