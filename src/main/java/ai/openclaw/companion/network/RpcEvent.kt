/*
 * Pairs an event name with its JSON object payload.
 */
package ai.openclaw.companion.network

import com.google.gson.JsonObject

data class RpcEvent(
    val name: String,
    val payload: JsonObject,
)
