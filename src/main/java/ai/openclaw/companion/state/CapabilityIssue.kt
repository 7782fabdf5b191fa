package ai.openclaw.companion.state

import ai.openclaw.companion.camera.BlindReason

/**
 * Why the companion might be unable to do something. Each issue carries a user-facing
 * [explanation] so the app can explain the disabled capability instead of silently going dumb.
 */
sealed interface CapabilityIssue {
    val explanation: String

    data class CameraBlind(val reason: BlindReason) : CapabilityIssue {
        override val explanation: String
            get() = when (reason) {
                // There is no else branch, so every new reason needs its own message here.
                BlindReason.NO_CAMERA -> "Ich sehe nichts — dieses Gerät hat keine Frontkamera."
                BlindReason.PERMISSION_DENIED -> "Ich sehe nichts — die Kamera ist nicht erlaubt."
            }
    }

    data object MicrophoneMuted : CapabilityIssue {
        override val explanation: String
            get() = "Ich höre dich nicht — das Mikrofon ist nicht erlaubt."
    }

    /** No connection to the gateway. [attempts] is the current retry count; [errorCode]
     *  is the gateway's error code, if any. An auth error code asks the user to re-pair. */
    data class GatewayOffline(val attempts: Int = 0, val errorCode: String? = null) : CapabilityIssue {
        /**
         * Auth codes are checked before the retry count, so a rejected pairing shows the re-pair
         * text whatever attempts is. A null code falls through to the retry text, and zero or
         * negative attempts leave the count out.
         */
        override val explanation: String
            get() = if (errorCode in AUTH_ERROR_CODES)
                "Anmeldung am Gateway abgelaufen — bitte neu koppeln."
            else if (attempts <= 0)
                "Keine Verbindung zum Gateway — ich versuche es weiter."
            else
                "Keine Verbindung zum Gateway — Versuch $attempts."

        companion object {
            /**
             * Codes must match exactly, including case. Any other code gets the ordinary retry
             * message.
             */
            val AUTH_ERROR_CODES: Set<String> = setOf(
                "UNAUTHORIZED",
                "FORBIDDEN",
                "AUTH_TOKEN_MISMATCH",
                "AUTH_DEVICE_TOKEN_MISMATCH",
                "DEVICE_TOKEN_MISMATCH",
                "INVALID_TOKEN",
                "TOKEN_EXPIRED",
                "AUTH_TOKEN_MISSING",
            )
        }
    }
}
