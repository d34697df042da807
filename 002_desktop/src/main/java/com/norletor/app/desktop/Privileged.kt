/*
 * Runs a command through the native privileged runner and parses its byte reply into a RunResult.
 * A missing native library or any thrown exception becomes Failed instead of propagating.
 */
package com.norletor.app.desktop

import kotlin.text.decodeToString
import kotlin.text.substringAfter
import kotlin.text.substringBefore

/**
 * JNI bridge to the native privileged-command runner. The native reply's
 * first line is the status ("ok", "canceled" or a failure reason); after
 * "ok" the rest is the command output.
 */
object Privileged {
    fun run(
        command: String,
        args: List<String>,
        input: String,
    ): RunResult {
        // Checked first so that nativeRun is never reached when StatusItemLoader reports the
        // native library unavailable.
        if (!StatusItemLoader.isStatusItemAvailable()) return RunResult.Failed("native library missing")
        val result = runCatching { nativeRun(command, args.toTypedArray(), input).decodeToString() }
        return result.fold(
            onSuccess = { line ->
                when (line.substringBefore('\n')) {
                    "ok" -> RunResult.Ok(line.substringAfter('\n'))
                    "canceled" -> RunResult.Canceled
                    else -> RunResult.Failed(line.substringBefore('\n'))
                }
            },
            onFailure = { RunResult.Failed(it.message ?: it.toString()) },
        )
    }

    sealed interface RunResult {
        data class Ok(val output: String) : RunResult
        data object Canceled : RunResult
        data class Failed(val reason: String) : RunResult
    }

    @JvmStatic private external fun nativeRun(
        command: String,
        args: Array<String>,
        input: String,
    ): ByteArray
}
