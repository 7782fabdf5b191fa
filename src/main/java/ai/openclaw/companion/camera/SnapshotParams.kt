/*
 * Builds the JSON params for a chat send that carries one JPEG image attachment. forSnapshot
 * passes chatSendWithImage the snapshot's data URL, with its SnapshotMessage as metadata.
 */
package ai.openclaw.companion.camera

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object SnapshotParams {
    fun chatSendWithImage(
        sessionKey: String?,
        text: String,
        dataUrl: String,
        metadata: SnapshotMessage? = null,
        idempotencyKey: String? = null,
    ): JsonObject {
        return JsonObject().apply {
            // sessionKey and idempotencyKey are added only when non-null, so absent keys are left
            // out of the object rather than sent as JSON null.
            if (sessionKey != null) addProperty("sessionKey", sessionKey)
            addProperty("message", text)
            if (idempotencyKey != null) addProperty("idempotencyKey", idempotencyKey)
            add("attachments", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("type", "image")
                    addProperty("mimeType", "image/jpeg")
                    addProperty("dataUrl", dataUrl)
                    // Without metadata, the attachment carries only its type, MIME type and data
                    // URL. A blank reason adds no note.
                    metadata?.let { sidecar ->
                        addProperty("width", sidecar.width)
                        addProperty("height", sidecar.height)
                        addProperty("capturedAtMs", sidecar.capturedAtMs)
                        if (sidecar.reason.isNotBlank()) addProperty("note", sidecar.reason)
                    }
                })
            })
        }
    }

    fun forSnapshot(
        sessionKey: String?,
        snapshot: Snapshot,
        caption: String,
    ): JsonObject = chatSendWithImage(sessionKey, caption, snapshot.dataUrl(), snapshot.toJson())
}
