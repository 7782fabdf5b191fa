package ai.openclaw.companion.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Gson accessors that return null or a default instead of throwing.

/** Returns the string value of a primitive element, or null for null or non-primitives. */
internal fun JsonElement?.asStringOrNull(): String? =
    this?.takeIf { it.isJsonPrimitive }?.asString

/** Returns a JsonObject child as a string, or null if missing/non-primitive. */
internal fun JsonObject.str(key: String): String? = get(key)?.asStringOrNull()

/** Returns a JsonObject child as a string, or empty if missing/non-primitive. */
internal fun JsonObject.strOrEmpty(key: String): String = str(key) ?: ""

/** Returns a JsonObject child as a boolean, or false if missing or not readable as a boolean. */
internal fun JsonObject.bool(key: String): Boolean =
    get(key)?.let { runCatching { it.asBoolean }.getOrNull() } ?: false

/** Returns a JsonObject child as an int, or null if missing or not readable as an int. */
internal fun JsonObject.int(key: String): Int? =
    get(key)?.let { runCatching { it.asInt }.getOrNull() }
