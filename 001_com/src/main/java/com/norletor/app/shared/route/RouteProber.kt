/*
 * Resolves host names and probes whether a route target is reachable over plain TCP, a TLS
 * handshake or a real HTTP request, timing each attempt. probeRoute turns the remote into an
 * address, and probeConnection picks a branch by method. Each branch times only the network step,
 * then hands the connection's local port to the caller's probe callback while the connection is
 * still open. Failures inside the attempt come back as a RouteProbe carrying an error message
 * instead of an exception. All blocking work runs on Dispatchers.IO.
 */
package com.norletor.app.shared.route

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Connection
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request

/** DNS 解析并计时：返回 [RouteDns]（错误时 addresses 为空、error 为消息）。 */
suspend fun resolveHosts(host: String): RouteDns = withContext(Dispatchers.IO) {
    val started = System.nanoTime()
    try {
        val addresses = InetAddress.getAllByName(host)
            .sortedWith(AddressOrderComparator())
            .mapNotNull { it.hostAddress?.substringBefore('%') }
            .distinct()
        RouteDns(elapsedMillis(started), addresses)
    } catch (e: UnknownHostException) {
        // The error stays null when the message is blank or only repeats the host name.
        RouteDns(elapsedMillis(started), emptyList(), e.message?.takeIf { it.isNotBlank() && it != host })
    } catch (e: Exception) {
        RouteDns(elapsedMillis(started), emptyList(), e.message ?: e.toString())
    }
}

/**
 * 探测目标：连接 + 测延迟，并在远端已连接时立刻由 [probe] 回填内核匹配事实。
 *
 * [probe] 由调用方决定真实内核回填。
 */
suspend fun probeRoute(
    target: RouteTarget,
    method: String,
    remote: String,
    probe: suspend (localPort: Int) -> KernelSeen?,
): RouteProbe = withContext(Dispatchers.IO) {
    val addr = InetAddress.getByName(remote)
    val port = target.effectivePort
    val started = System.nanoTime()
    try {
        probeConnection(target, method, remote, addr, port, probe)
    } catch (e: Exception) {
        RouteProbe(method, remote, elapsedMillis(started), null,
            (e.message?.takeIf { it.isNotBlank() }) ?: e.javaClass.simpleName)
    }
}

private suspend fun probeConnection(
    target: RouteTarget,
    method: String,
    remote: String,
    addr: InetAddress,
    port: Int,
    probe: suspend (localPort: Int) -> KernelSeen?,
): RouteProbe = if (method == "TCP") {
    // 纯 TCP 探测：开 socket connect（10s）即止，不写不读，最轻量、协议无关。
    Socket().use { socket ->
        val started = System.nanoTime()
        // Only the connect is timed; the probe callback runs afterwards, so its time is not
        // counted.
        socket.connect(InetSocketAddress(addr, port), TimeoutMillis)
        val ms = elapsedMillis(started)
        // The probe runs inside use, so the socket is still open when the kernel state is looked
        // up.
        RouteProbe(method, remote, ms, null, null, probe(socket.localPort))
    }
} else if (method == "TLS") {
    // 纯 TLS 探测：在 TCP 之上完成 TLS 握手即止（不发 HTTP），协议无关。
    // connect → 默认信任库握手（为域名设 SNI） → 关闭。
    Socket().use { socket ->
        val started = System.nanoTime()
        socket.connect(InetSocketAddress(addr, port), TimeoutMillis)
        // Bounds each handshake read to the same 10 seconds as the connect.
        socket.soTimeout = TimeoutMillis
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        // With autoClose set to true, closing the SSL socket also closes the underlying TCP
        // socket.
        val ssl = factory.createSocket(socket, target.host, port, true) as SSLSocket
        ssl.use {
            if (target.kind == RouteTarget.HostType.Domain) {
                val params = ssl.sslParameters
                params.serverNames = listOf(SNIHostName(target.host))
                ssl.sslParameters = params
            }
            ssl.startHandshake() // 失败抛 SSLHandshakeException，由外层默认分支报 error
            val ms = elapsedMillis(started)
            RouteProbe(method, remote, ms, null, null, probe(socket.localPort))
        }
    }
} else {
    // HTTP 路径（用传入的真实方法；任何 HTTP 响应即算可达，不判 2xx）。
    var localPort = 0
    // A fresh client with no redirects and no retries, so exactly one attempt to one address is
    // measured.
    val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(TimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        .dns(object : Dns {
            // Returns the already resolved address instead of looking the host up again, so the
            // request reaches the chosen remote.
            override fun lookup(hostname: String): List<InetAddress> = listOf(addr)
        })
        .eventListener(object : EventListener() {
            override fun connectionAcquired(call: Call, connection: Connection) {
                // Records the port from the listener; if no connection is acquired it stays 0 and
                // no kernel probe is made.
                localPort = connection.socket().localPort
            }
        })
        .build()
    try {
        val request = Request.Builder()
            .url(target.toUrlString())
            .method(method, null)
            .header("User-Agent", "Open-Box")
            .build()
        val started = System.nanoTime()
        client.newCall(request).execute().use { response ->
            val ms = elapsedMillis(started)
            val kernel = if (localPort > 0) probe(localPort) else null
            RouteProbe(method, remote, ms, response.code, null, kernel)
        }
    } finally {
        // The client is built for this one call, so its pooled connections and dispatcher threads
        // are released here.
        client.connectionPool.evictAll()
        client.dispatcher.executorService.shutdown()
    }
}

private fun elapsedMillis(startedNanos: Long): Long =
    ((System.nanoTime() - startedNanos) / 1_000_000L).coerceAtLeast(1L)

/**
 * Used as the connect, handshake read and HTTP call timeout.
 */
private const val TimeoutMillis = 10_000
