package ai.openclaw.companion.network

object QrPayload {

    /**
     * Returns the trimmed text if it is an oc-pair link (any case) or a decodable setup code, else
     * null.
     */
    fun extract(rawValue: String): String? {
        val v = rawValue.trim()
        if (v.isEmpty()) return null
        if (v.startsWith("oc-pair://", ignoreCase = true)) return v
        if (SetupCode.decode(v) != null) return v
        return null
    }
}
