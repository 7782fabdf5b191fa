package ai.openclaw.companion.state

/** Camera capture resolution. Higher = better vision quality / more bandwidth. */
enum class CameraResolution(val shortEdge: Int, val label: String) {
    /**
     * Entries run from lowest to highest shortEdge; each label is shortEdge followed by p.
     */
    P480(480, "480p"),
    P720(720, "720p"),
    P1080(1080, "1080p"),
}
