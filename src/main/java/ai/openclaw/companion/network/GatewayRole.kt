package ai.openclaw.companion.network

/** Gateway connection role. */
enum class GatewayRole(val wire: String) {
    /**
     * Each wire string is the value sent to the gateway.
     */
    OPERATOR("operator"),
    NODE("node"),
}
