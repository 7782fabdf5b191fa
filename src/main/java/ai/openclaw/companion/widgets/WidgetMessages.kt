/*
 * Turns an exception from a gateway call into a short German message for a widget card. Timeouts
 * are matched first. RPC errors are then grouped by code into unsupported, disconnected and
 * permission cases. Anything else shows the first non-blank line of its message, or a fixed
 * fallback.
 */
package ai.openclaw.companion.widgets

import ai.openclaw.companion.network.RpcException
import ai.openclaw.companion.network.RpcTimeoutException

/** Short German text for a widget card. */
internal fun Exception.widgetMessage(): String = when (this) {
    is RpcTimeoutException -> "Zeitüberschreitung — keine Antwort vom Gateway."
    is RpcException -> when {
        // Unknown-method codes are checked before the other code groups.
        isMethodNotFoundCode(code) -> "Nicht unterstützt"
        code == "NOT_CONNECTED" || code == "DISCONNECTED" -> "Gateway nicht verbunden"
        // Any code containing FORBIDDEN or AUTH counts here, e.g. "AUTH_REQUIRED".
        code == "FORBIDDEN" || code.contains("FORBIDDEN") || code.contains("AUTH") -> "Keine Berechtigung für diese Abfrage"
        else -> firstLine(message) ?: "Abfrage fehlgeschlagen"
    }
    else -> firstLine(message) ?: "Unbekannter Fehler"
}

/**
 * Returns null for null or blank text, so callers use their fallback; "\n  Fehler x\nmehr" yields
 * "Fehler x".
 */
private fun firstLine(text: String?): String? =
    text?.trim()?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }

/**
 * Codes must match exactly, including case.
 */
internal val METHOD_NOT_FOUND_CODES = setOf(
    "-32601",
    "METHOD_NOT_FOUND",
    "UNKNOWN_METHOD",
    "NOT_IMPLEMENTED",
)

internal fun isMethodNotFoundCode(code: String): Boolean =
    code in METHOD_NOT_FOUND_CODES
