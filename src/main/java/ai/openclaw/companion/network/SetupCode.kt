package ai.openclaw.companion.network

import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * Decoder for the pairing setup code.
 *
 *     payload = JSON({ url, urls?, bootstrapToken })
 *     code    = base64url(payload)            // "-" / "_", padding optional
 *
 * Two input forms are accepted:
 *
 *   1. `oc-pair://<base64url>`   -- QR scanner output
 *   2. `<base64url>`             -- raw paste
 *
 * When present, `urls` must hold between 1 and [MAX_URLS] WebSocket URLs.
 */
data class SetupCode(
    val url: String,
    val urls: List<String>,
    val bootstrapToken: String,
) {
    /** Endpoints to try in order. Primary first, then each entry in [urls]. */
    val candidates: List<String>
        get() = (listOf(url) + urls).distinct()

    /** Endpoints whose transport satisfies the cleartext policy. */
    fun secureCandidates(): List<String> = candidates.filter { endpoint ->
        endpoint.startsWith("wss://", ignoreCase = true) || isCleartextAllowed(endpoint)
    }

    /** Safe single-line description for transient logs and status text. */
    fun describeForLogs(): String = "SetupCode(url=$url, alternates=${urls.size})"

    /**
     * Overridden so the data-class default never prints bootstrapToken.
     */
    override fun toString(): String = describeForLogs()

    companion object {
        private const val WRAPPER_PREFIX = "oc-pair://"
        private const val MAX_URLS = 8

        /**
         * Decode a setup code. Returns null on any shape mismatch.
         */
        fun decode(input: String): SetupCode? {
            val cleaned = input.trim()
            if (cleaned.isEmpty()) return null

            val code = if (cleaned.startsWith(WRAPPER_PREFIX, ignoreCase = true)) {
                // The prefix match ignores case, and whitespace after the prefix is dropped.
                cleaned.substring(WRAPPER_PREFIX.length).trim()
            } else {
                cleaned
            }
            if (code.isEmpty()) return null

            // Illegal characters or a bad length make the decoder throw, which becomes null here.
            val json = runCatching { decodeBase64(code) }.getOrNull() ?: return null

            val root = RpcJson.parseObject(json) ?: return null

            val primary = root.str("url")
                ?.takeIf { it.isWebSocketUrl() } ?: return null
            val token = root.str("bootstrapToken")
                ?.takeIf { it.isNotBlank() } ?: return null

            val alternates = root.get("urls")?.let { element ->
                if (!element.isJsonArray) return null
                val array = element.asJsonArray
                // An empty `urls` array is rejected; only an absent key yields no alternates.
                if (array.size() !in 1 until MAX_URLS + 1) return null
                array.map { entry ->
                    val candidate = entry.asStringOrNull() ?: return null
                    if (!candidate.isWebSocketUrl()) return null
                    candidate
                }
            }.orEmpty()

            return SetupCode(url = primary, urls = alternates, bootstrapToken = token)
        }

        /** Decode a pasted setup code, failing with [InvalidSetupCodeException] on shape errors. */
        fun parseManual(input: String): Result<SetupCode> {
            val decoded = decode(input)
                ?: return Result.failure(
                    InvalidSetupCodeException(
                        "That code does not look like an OpenClaw setup code. " +
                            "Copy it again from Settings → Devices → Pair device."
                    )
                )
            return Result.success(decoded)
        }

        /**
         * Accepts:
         *
         *   - `wss://` for any host
         *   - `ws://` only for loopback hosts
         *
         * Everything else, including unparseable URLs, is rejected.
         */
        fun isSecureEndpoint(url: String): Boolean =
            runCatching {
                val uri = URI(url)
                when (uri.scheme?.lowercase()) {
                    "wss" -> true
                    "ws" -> isLoopback(normaliseHost(uri.host))
                    else -> false
                }
            }.getOrElse { false }

        /**
         * `ws://` is allowed only for loopback, the Android emulator host alias,
         * `.local` names and private addresses.
         */
        fun isCleartextAllowed(url: String): Boolean =
            runCatching {
                // This `return false` exits isCleartextAllowed, so any non-ws scheme, including
                // wss, is false here.
                val uri = URI(url).takeIf { it.scheme.equals("ws", ignoreCase = true) } ?: return false
                val host = normaliseHost(uri.host) ?: return false
                if (!isLoopback(host) && host != "10.0.2.2" &&
                    !host.endsWith(".local") && !isPrivateAddress(host)) {
                    false
                } else {
                    true
                }
            }.getOrElse { false }

        private fun String.isWebSocketUrl(): Boolean {
            val uri = runCatching { URI(this) }.getOrNull() ?: return false
            val scheme = uri.scheme?.lowercase() ?: return false
            if (scheme !in setOf("ws", "wss")) return false
            // Strings without an authority, such as "ws:foo", parse but have a null host.
            return !uri.host.isNullOrBlank()
        }

        private fun decodeBase64(input: String): String {
            // Accept the URL-safe alphabet and tolerate missing padding.
            val normalised = input.replace('-', '+').replace('_', '/')
            // Pads to a multiple of 4. Length 10 gives (4 - 2) % 4 = 2 "=", and length 8 gives 0
            // rather than 4. A length with remainder 1 cannot be valid, so the decoder throws.
            val padding = (4 - (normalised.length % 4)) % 4
            val padded = normalised + "=".repeat(padding)
            val bytes = Base64.getDecoder().decode(padded)
            // Malformed UTF-8 is replaced rather than thrown, so bad bytes surface later as a JSON
            // parse failure.
            return String(bytes, StandardCharsets.UTF_8)
        }

        // Strips IPv6 brackets and a trailing dot, lowercases; null when nothing is left.
        private fun normaliseHost(host: String?): String? = host
            ?.removePrefix("[")
            ?.removeSuffix("]")
            ?.lowercase()
            ?.removeSuffix(".")
            ?.takeIf { it.isNotEmpty() }

        // Only these exact literals count as loopback; other 127.x addresses do not.
        private fun isLoopback(host: String?): Boolean =
            host == "localhost" || host == "127.0.0.1" || host == "::1" || host == "0:0:0:0:0:0:0:1"

        private fun isPrivateAddress(host: String): Boolean {
            val segments = host.split(".").mapNotNull { it.toIntOrNull() }
            if (segments.size == 4 && segments.all { it in 0..255 }) {
                return segments[0] == 10 ||
                    (segments[0] == 192 && segments[1] == 168) ||
                    (segments[0] == 172 && segments[1] in 16..31) ||
                    (segments[0] == 169 && segments[1] == 254)
            }
            // IPv6 unique-local and link-local prefixes; only literal IPv6 hosts contain ':'.
            return host.contains(':') &&
                (host.startsWith("fd") || host.startsWith("fc") || host.startsWith("fe80:"))
        }
    }
}
