package ai.openclaw.companion.network

/** Classification of an inbound gateway frame. Pure; no Android dependencies. */
enum class FrameKind { REQUEST, RESPONSE, EVENT, UNKNOWN }
