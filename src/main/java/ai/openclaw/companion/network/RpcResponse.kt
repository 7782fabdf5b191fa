/*
 * Result of one request, holding either an optional payload or an error.
 */
package ai.openclaw.companion.network

import com.google.gson.JsonObject

data class RpcResponse(
    val id: String?,
    val ok: Boolean,
    val payload: JsonObject?,
    val error: RpcError?,
)
