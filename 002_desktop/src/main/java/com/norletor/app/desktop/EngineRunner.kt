/*
 * Runs an external executable as a child process with subcommand arguments, optionally feeds it
 * text on stdin, and returns its stdout as a string. Each query method builds an argument list and
 * delegates to execute. That method starts the process and pumps stdin, stdout and stderr on three
 * daemon threads, so no pipe can fill up and block the child, then waits with a timeout. Timeouts,
 * oversized output and nonzero exits all surface as EngineException, and the finally block tears
 * down the process tree and its streams on every path.
 */
package com.norletor.app.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The provider is called again on every execute, so the executable path is resolved for each run.
 */
class EngineRunner(
    private val fileProvider: () -> File = ::defaultEnginePath,
) {
    private companion object {
        fun defaultEnginePath(): File = DesktopPaths.coreBinary
    }

    class EngineException(message: String) : Exception(message)

    fun queryEngine(input: String): String = execute(listOf("openbox", "engine"), input)

    fun queryShareConfig(input: String): String = execute(listOf("openbox", "share-config"), input)

    fun queryFullConfig(input: String): String = execute(listOf("openbox", "full-config"), input)

    fun predictRoute(input: String): String = execute(listOf("openbox", "predict-route"), input)

    fun decompile(input: File, output: File) {
        execute(listOf("openbox", "decompile", input.path, output.path))
    }

    fun probeLatency(host: String, port: String, protocol: String, tunnelPort: Int, target: String): Int {
        val args = listOf("openbox", "probe-latency", host, port, protocol, tunnelPort.toString(), target)
        // The timeout grows with tunnelPort, so a tunnelPort of 2000 waits 10000 ms; output that
        // is not an integer throws NumberFormatException.
        return execute(args, timeoutMs = tunnelPort.toLong() + 8_000L).trim().toInt()
    }

    fun handshake(profile: String, sni: String): Int {
        // An empty sni is left out of the arguments entirely.
        val args = listOf("openbox", "handshake", profile) + listOfNotNull(sni.takeIf { it.isNotEmpty() })
        return execute(args, timeoutMs = 15_000L).trim().toInt()
    }

    fun execute(args: List<String>, input: String? = null, timeoutMs: Long = 60_000L): String {
        val executable = fileProvider()
        if (!executable.canExecute()) throw EngineException("找不到内核程序 ${executable.path}")
        val process = ProcessBuilder(listOf(executable.path) + args).start()
        // The writer always closes stdin, even for null input, so the child sees end of input.
        val writerThread = thread(isDaemon = true) { writeInput(process, input) }
        // The reader threads assign these, and they are read only after the joins below.
        var stderrResult: Result<String>? = null
        var stdoutResult: Result<String>? = null
        val stderrThread = thread(isDaemon = true) {
            stderrResult = readStderr(process)
        }
        val stdoutThread = thread(isDaemon = true) {
            stdoutResult = readStdout(process)
        }
        try {
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw EngineException("内核程序超时:" + args.take(2).joinToString(" "))
            }
            // Joining after exit lets the readers drain output still buffered in the pipes.
            writerThread.join(1_000L)
            stderrThread.join(1_000L)
            stdoutThread.join(1_000L)
            if (stdoutThread.isAlive || stderrThread.isAlive || writerThread.isAlive) {
                throw EngineException("内核程序输出超时")
            }
            // A null result means the reader never finished; getOrThrow rethrows a reader failure
            // such as oversized output.
            val output = stdoutResult?.getOrThrow() ?: throw EngineException("内核程序没有输出")
            val stderr = stderrResult?.getOrThrow() ?: ""
            if (process.exitValue() != 0) {
                // The last stderr line becomes the message, so stderr "warn\nbad config\n" yields
                // "bad config".
                val last = stderr.trim().lineSequence().lastOrNull()
                throw EngineException(last?.takeIf { it.isNotBlank() } ?: "内核程序出错(${process.exitValue()})")
            }
            return output
        } finally {
            // Kill the whole process tree if it is still running, then release its streams and threads.
            if (process.isAlive) {
                // Descendants are killed before the parent, which might otherwise leave them
                // running.
                process.toHandle().descendants().use { descendants -> descendants.forEach(::destroyProcess) }
                process.destroyForcibly()
            }
            runCatching { process.waitFor(1_000L, TimeUnit.MILLISECONDS) }
            runCatching { process.outputStream.close() }
            runCatching { process.inputStream.close() }
            runCatching { process.errorStream.close() }
            runCatching {
                writerThread.join(200L)
                stderrThread.join(200L)
                stdoutThread.join(200L)
            }
        }
    }

    private fun readLimited(stream: InputStream, limit: Int): String = stream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Comparing against limit - read avoids int overflow from size + read.
            if (output.size() > limit - read) throw EngineException("内核程序输出过大")
            output.write(buffer, 0, read)
        }
        output.toByteArray().decodeToString()
    }

    private fun writeInput(process: Process, input: String?) {
        runCatching {
            process.outputStream.use { output -> if (input != null) output.write(input.encodeToByteArray()) }
        }
    }

    /**
     * On a read failure the process is killed, so the waiting thread returns at once instead of
     * waiting out the full timeout.
     */
    private fun readStderr(process: Process): Result<String> = runCatching {
        readLimited(process.errorStream, 1024 * 1024)
    }.onFailure { process.destroyForcibly() }

    private fun readStdout(process: Process): Result<String> = runCatching {
        readLimited(process.inputStream, 64 * 1024 * 1024)
    }.onFailure { process.destroyForcibly() }

    private fun destroyProcess(handle: ProcessHandle) {
        handle.destroyForcibly()
    }
}
