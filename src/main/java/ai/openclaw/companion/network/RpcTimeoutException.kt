package ai.openclaw.companion.network

import java.io.IOException

/** Thrown when no response to a request arrives within the timeout. */
class RpcTimeoutException(val method: String, val timeoutMs: Long) :
    IOException("Request $method timed out after ${timeoutMs}ms")
