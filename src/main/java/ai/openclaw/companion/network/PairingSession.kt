/*
 * Holds the result of one pairing attempt: the outcome plus optional gateway, token, access and
 * error details.
 */
package ai.openclaw.companion.network

data class PairingSession(
    val outcome: PairingOutcome,
    val gatewayUrl: String? = null,
    val deviceToken: String? = null,
    val access: PairingAccess = PairingAccess.Unknown,
    val errorCode: String? = null,
    val recommendedNextStep: String? = null,
    val message: String? = null,
) {
    val isPaired: Boolean
        get() = outcome == PairingOutcome.Paired

    override fun toString(): String {
        // A null or empty token prints as none and any other token as three asterisks, so string
        // output never shows it.
        val redactedToken = if (deviceToken.isNullOrEmpty()) "none" else "***"
        return "PairingSession(outcome=$outcome, gatewayUrl=$gatewayUrl, token=$redactedToken, access=$access, errorCode=$errorCode, message=$message)"
    }
}
