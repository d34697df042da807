package com.norletor.app.shared.engine

/**
 * Thrown by [NativeEngine] when the native side returns a JSON envelope with
 * `nativeError` set. The message carries the underlying error string.
 */
class NativeEngineException(message: String) : Exception(message)
