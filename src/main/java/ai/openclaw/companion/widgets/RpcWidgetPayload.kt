package ai.openclaw.companion.widgets

import com.google.gson.JsonObject

/** Sendet [method] mit [params] als RPC über den Gateway-Client. */
internal suspend fun RpcWidgetGateway.rpcPayload(
  method: String,
  params: JsonObject?,
): JsonObject = client().sendRpc(method, params)
