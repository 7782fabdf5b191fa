/*
 * Describes an RPC failure as a code, message and retryable flag, with optional JSON details read
 * by key.
 */
package ai.openclaw.companion.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject

data class RpcError(
    val code: String,
    val message: String,
    val retryable: Boolean = false,
    val details: JsonObject? = null,
) {
    fun detail(key: String): JsonElement? = details?.get(key)
}
