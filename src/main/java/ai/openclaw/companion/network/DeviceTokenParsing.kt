package ai.openclaw.companion.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Parses role→token and role→scopes maps from an auth JSON node. */
object DeviceTokenParsing {

    /**
     * Parse an entry array (`[{role, deviceToken|token}]`) or an object keyed
     * by role into a role→token map. Empty tokens are skipped in the object form.
     */
    fun tokens(node: JsonElement?): Map<String, String> = when {
        node == null -> emptyMap()
        node.isJsonArray -> node.asJsonArray.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val obj = el.asJsonObject
            val role = obj.get("role").asStringOrNull() ?: return@mapNotNull null
            // "deviceToken" wins over "token". Entries lacking a role or both token fields are
            // dropped.
            val token =
                obj.get("deviceToken").asStringOrNull() ?: obj.get("token").asStringOrNull()
                    ?: return@mapNotNull null
            role to token
        }.toMap()
        node.isJsonObject -> node.asJsonObject.entrySet().mapNotNull { (role, value) ->
            val token = when {
                // Accepts both {role: "tok"} and {role: {deviceToken|token}}.
                value.isJsonPrimitive -> value.asStringOrNull()
                value.isJsonObject ->
                    value.asJsonObject.get("deviceToken").asStringOrNull()
                        ?: value.asJsonObject.get("token").asStringOrNull()
                else -> null
            }
            if (token.isNullOrEmpty()) null else role to token
        }.toMap()
        else -> emptyMap()
    }

    private fun scopesOf(obj: JsonObject): List<String>? {
        val scopesEl = obj.get("scopes")
        // A missing or non-array "scopes" returns null so the caller drops the entry. An empty
        // array still yields an empty list, which is kept.
        if (scopesEl == null || !scopesEl.isJsonArray) return null
        // Elements for which asStringOrNull gives null are left out.
        return scopesEl.asJsonArray.mapNotNull { it.asStringOrNull() }
    }

    /**
     * Parse an entry array (`[{role, scopes}]`) or an object keyed by role
     * (`{role: {scopes}}`) into a role→scopes map. Entries without a
     * `scopes` array are skipped rather than turned into an empty list.
     */
    fun scopes(node: JsonElement?): Map<String, List<String>> = when {
        node == null -> emptyMap()
        node.isJsonArray -> node.asJsonArray.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val obj = el.asJsonObject
            val role = obj.get("role").asStringOrNull() ?: return@mapNotNull null
            val scopes = scopesOf(obj) ?: return@mapNotNull null
            role to scopes
        }.toMap()
        node.isJsonObject -> node.asJsonObject.entrySet().mapNotNull { (role, value) ->
            if (!value.isJsonObject) return@mapNotNull null
            val scopes = scopesOf(value.asJsonObject) ?: return@mapNotNull null
            role to scopes
        }.toMap()
        else -> emptyMap()
    }
}
