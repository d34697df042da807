/*
 * Manages automatic failover for one group at a time. switchGroup parses the outbound JSON array.
 * It then either swaps only the network policy on an unchanged request, or builds or reuses a
 * FailoverController, loads its lanes and starts a single coroutine running its run loop. All
 * state changes happen inside coroutines launched on scope. The session, group, engine, job, key
 * and signature are cleared together by reset. awaitStop resets and then joins the old loop before
 * calling back, and trace turns each controller trace into one log line.
 */
package com.norletor.app.shared.failover

import com.norletor.app.shared.engine.NativeEngine
import com.norletor.app.shared.engine.RoutingEngine
import com.norletor.app.shared.engine.RuleEngine
import com.norletor.app.shared.model.JsonCodec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray

/**
 * 管自动故障转移:维护故障转移控制器的热状态与测试协程,
 * 在引擎上周期性跑 FailoverController 切换。
 */
class FailoverController2(
    private val addressResolver: (String) -> String,
    private val sourceFactory: (String) -> CacheStore,
    private val routeFactory: (String, String) -> NetworkApi,
    dispatcher: CoroutineDispatcher,
    private val logger: (String) -> Unit,
) {
    /**
     * SupervisorJob keeps a failing child, such as the run loop, from cancelling the scope, so
     * later switchGroup calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private var session: FailoverController? = null  // 热状态
    private var activeGroup: String? = null          // 当前管理的组
    private var engine: RuleEngine? = null           // 持有的引擎,下次创建时复用
    private var job: Job? = null
    private var pendingKey: String? = null           // 最近一次触发 switchGroup 时的 outbounds 字段,用于去重
    private var signature: String? = null            // sourceId|routeId 串联,与 pendingKey 一起段匹配

    /** 开启或更新管理。group=组标签,lifeOutbounds=字段 JSON,sourceId/routeId 用于创建网络策略。 */
    fun switchGroup(group: String, lifeOutbounds: String, sourceId: String, routeId: String) {
        scope.launch {
            // Unparseable or non-array text gives null and then an empty list, which takes the
            // reset path below; for example "{}" fails the JsonArray cast.
            val lanes = runCatching {
                (JsonCodec.json().parseToJsonElement(lifeOutbounds) as? kotlinx.serialization.json.JsonArray)
            }.getOrNull()?.toList() ?: emptyList()
            if (lanes.isEmpty()) { reset(); return@launch }  // 空 lifeOutbounds 清场,避免孤线程跑
            // 同一组且测试协程仍在跑时才复用现有 session
            val current = session?.takeIf { activeGroup == group && job?.isActive == true }
            // 相同 key + 相同 group 段命中,仅在网络切换时原地换 Network,不重启测试线程
            if (current != null && pendingKey == lifeOutbounds) {
                val newSig = "$sourceId|$routeId"
                if (signature != newSig) {
                    current.policy.reset()
                    val fresh = routeFactory(sourceId, routeId)
                    current.policy = fresh
                    current.resetLanes()
                    signature = newSig
                }
                return@launch
            }
            val route = routeFactory(sourceId, routeId)
            try {
                // A new controller is stored together with its group before lanes are loaded, so
                // the reset paths below can release it.
                val s = current ?: run {
                    releaseSession()
                    val eng = obtainEngine() ?: run { route.reset(); return@launch }
                    FailoverController(eng, route, sourceFactory(group), log = logger, onTrace = ::trace).also {
                        session = it
                        activeGroup = group
                    }
                }
                // The identity check stops the new route from being reset when it is already the
                // session's policy.
                if (s.policy !== route) s.policy.reset()  // 传入的 policy 非当前活跃,释放旧策略
                s.policy = route
                s.updateLanes(JsonArray(lanes))
                if (!s.hasLanes()) {  // lanes 全被过滤 = 空启动
                    reset(); return@launch
                }
                pendingKey = lifeOutbounds
                signature = "$sourceId|$routeId"
                // The loop is started only when none is active, so a reused session keeps its
                // running loop.
                if (job == null || job?.isActive != true) { job = scope.launch { s.run() } }
                logger("[failover] 管 ${lanes.size} 个故障转移组")
            } catch (e: Exception) {
                logger("[failover] 载入失败,不自动切:${e.message ?: e}")
                route.reset()  // 释放本次创建的策略
                reset()          // 状态归空
            }
        }
    }

    /**
     * Closing the engine here means the next obtainEngine call builds a new NativeEngine.
     */
    private fun reset() {
        releaseSession()
        pendingKey = null; signature = null
        engine?.close(); engine = null
    }

    /** Stops the run loop and releases the session's policy and lanes; the engine stays for reuse. */
    private fun releaseSession() {
        job?.cancel(); job = null
        session?.policy?.reset()
        session?.clearLanes()
        session = null; activeGroup = null
    }

    /** 停止管理,等轮询协程退出后回调 onStopped。 */
    fun awaitStop(onStopped: (() -> Unit)? = null) {
        scope.launch {
            // The job is captured before reset nulls it, so the join waits for the cancelled loop
            // to finish.
            val j = job
            reset()
            j?.join()
            onStopped?.invoke()
        }
    }

    /**
     * Each call wraps the cached engine in a new RoutingEngine; a NativeEngine is created and
     * cached only when none is held.
     */
    private fun obtainEngine(): RoutingEngine {
        engine?.let { return RoutingEngine(it) }
        val fresh = NativeEngine(addressResolver)
        engine = fresh
        return RoutingEngine(fresh)
    }

    private fun trace(t: FailoverTrace) {
        val action = if (t.skip != null) "跳过(${t.skip})"
            else if (t.switchTo != null) "切到 ${t.switchTo}" else "不切"
        // Counts the plan's "probes" entries, with 0 if they are missing or not an array. The
        // delay is shown in whole seconds, so 2500 ms is printed as 2.
        val probes = (t.plan["probes"] as? JsonArray)?.size ?: 0
        logger("[failover] ${t.tag}:测 $probes 个节点,$action,${(t.nextDelayMs ?: 0L) / 1000} 秒后再看")
    }
}
