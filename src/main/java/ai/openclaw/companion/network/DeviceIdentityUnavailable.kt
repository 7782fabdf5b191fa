package ai.openclaw.companion.network

/** Thrown when no device identity can be created. */
class DeviceIdentityUnavailable(message: String, cause: Throwable? = null) : Exception(message, cause)
