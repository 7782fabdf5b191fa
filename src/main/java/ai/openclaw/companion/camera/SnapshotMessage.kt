package ai.openclaw.companion.camera

/** Data URL and metadata of one snapshot. */
data class SnapshotMessage(
    val dataUrl: String,
    val width: Int,
    val height: Int,
    val faceCount: Int,
    val capturedAtMs: Long,
    val reason: String,
) {
    /** Text form: caption (or camera emoji and reason) followed by a markdown image of the data URL. */
    fun text(caption: String = ""): String {
        // A blank caption falls back to a camera emoji plus reason, or a fixed label when reason
        // is blank too.
        val head = caption.ifBlank { "\uD83D\uDCF7 ${reason.ifBlank { "Companion-Snapshot" }}" }
        return "$head\n![snapshot]($dataUrl)"
    }
}
