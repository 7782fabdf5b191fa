package ai.openclaw.companion.network

/**
 * Credentials remembered for a paired device: the gateway URL, the device id, the
 * role-scoped device token from the hello `auth` block and the gateway's known URLs.
 *
 * @param operatorDeviceToken the OPERATOR-role token from the hello. Null when the
 *   hello carried no operator entry or a blank token.
 * @param operatorScopes the scopes backing [operatorDeviceToken]. Taken from the
 *   hello's `auth.deviceTokenScopes.operator`, falling back to the shared [scopes];
 *   empty when there is no operator token.
 */
data class StoredCredentials(
    val gatewayUrl: String,
    val deviceId: String,
    val deviceToken: String?,
    val scopes: List<String>,
    val role: GatewayRole,
    val knownUrls: List<String>,
    val pairedAtMs: Long,
    val operatorDeviceToken: String? = null,
    val operatorScopes: List<String> = emptyList(),
) {
    /**
     * Connect auth for [role]. NODE uses [deviceToken] and never the operator token.
     * OPERATOR prefers [operatorDeviceToken] and falls back to [deviceToken] only when
     * the stored role is operator. Null when no token applies.
     */
    fun connectAuth(role: GatewayRole = this.role): ConnectAuth? = when (role) {
        // A NODE-role record without an operator token yields null here, so it never offers its
        // node token as operator auth.
        GatewayRole.OPERATOR ->
            operatorDeviceToken ?: deviceToken.takeIf { this.role == GatewayRole.OPERATOR }
        GatewayRole.NODE -> deviceToken
    }?.let { ConnectAuth.DeviceToken(it) }

    /** True when this record carries a dedicated operator token. */
    val hasOperatorToken: Boolean get() = !operatorDeviceToken.isNullOrEmpty()

    /**
     * The role a reconnect should connect as: OPERATOR when an operator token is
     * stored, otherwise the stored role.
     */
    val reconnectRole: GatewayRole
        get() = if (hasOperatorToken) GatewayRole.OPERATOR else role

    /** True when [connectAuth] for [reconnectRole] has something — the pairing can reconnect unattended. */
    val hasReconnectAuth: Boolean get() = connectAuth(reconnectRole) != null

    /**
     * Tokens print only as *** or none, so logging this record does not expose them.
     */
    override fun toString(): String =
        "StoredCredentials(gatewayUrl=$gatewayUrl, deviceId=$deviceId, " +
            "token=${if (deviceToken.isNullOrEmpty()) "none" else "***"}, " +
            "operatorToken=${if (hasOperatorToken) "***" else "none"}, " +
            "role=${role.wire}, scopes=$scopes)"

    companion object {
        /** Builds credentials from a hello, or null when it carried no device token. */
        fun fromHello(
            gatewayUrl: String,
            deviceId: String,
            setup: SetupCode,
            auth: HelloAuth?,
            nowMs: Long = System.currentTimeMillis(),
        ): StoredCredentials? {
            // Without a base device token the hello is rejected outright, even if it carried an
            // operator entry.
            val token = auth?.deviceToken ?: return null
            // A blank operator token counts as absent, so hasOperatorToken, reconnectRole and
            // operatorScopes treat it like null.
            val operatorToken = auth.deviceTokens[GatewayRole.OPERATOR.wire]?.takeIf { it.isNotBlank() }
            // A missing or unknown role becomes OPERATOR. knownUrls puts gatewayUrl first and
            // drops its repeats: gatewayUrl a with setup urls [b, a] gives [a, b].
            return StoredCredentials(
                gatewayUrl = gatewayUrl,
                deviceId = deviceId,
                deviceToken = token,
                scopes = auth.scopes,
                role = runCatching { GatewayRole.entries.first { it.wire == auth.role } }
                    .getOrDefault(GatewayRole.OPERATOR),
                knownUrls = (listOf(gatewayUrl) + setup.urls.filter { it != gatewayUrl }),
                pairedAtMs = nowMs,
                operatorDeviceToken = operatorToken,
                // Snapshot exactly the scopes this hello granted to the operator token.
                operatorScopes =
                    if (operatorToken == null) emptyList()
                    else auth.deviceTokenScopes[GatewayRole.OPERATOR.wire] ?: auth.scopes,
            )
        }
    }
}
