/*
 * Holds one encoded JPEG with its dimensions, capture time and reason. It renders the JPEG as a
 * base64 data URL, a raw base64 string, a German caption or a SnapshotMessage.
 */
package ai.openclaw.companion.camera

import java.util.Base64

/** The encoded result of one snapshot. */
class Snapshot(
    val jpeg: ByteArray,
    val width: Int,
    val height: Int,
    val capturedAtMs: Long,
    val mirrored: Boolean,
    val reason: String,
    val faceCount: Int = 0,
) {
    val sizeBytes: Int get() = jpeg.size

    fun dataUrl(): String = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg)

    fun toBase64(): String = Base64.getEncoder().encodeToString(jpeg)

    fun caption(defaultReason: String = "Snapshot von der Companion-Kamera"): String {
        // A blank reason falls back to defaultReason. faceLabel is singular only for a count of
        // exactly 1.
        val top = reason.ifBlank { defaultReason }
        val faceLabel = if (faceCount == 1) "Gesicht" else "Gesichter"
        return "$top (${width}x$height, $faceCount $faceLabel)"
    }

    fun toJson(): SnapshotMessage = SnapshotMessage(
        dataUrl = dataUrl(),
        width = width,
        height = height,
        faceCount = faceCount,
        capturedAtMs = capturedAtMs,
        reason = reason,
    )
}
