package ai.openclaw.companion.widgets

import ai.openclaw.companion.camera.Snapshot
import ai.openclaw.companion.camera.SnapshotParams
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Pure logic behind the camera widget.
 *
 * No android.* types here: this turns a capture into a chat request. The
 * prompt is an argument; the framework only carries it along.
 */
object CameraWidgetLogic {
  /** Default prompts, sent as one generic question. */
  const val PROMPT_SNAPSHOT = "Was siehst du auf diesem Bild?"
  /**
   * The "5 s" in this text is fixed and does not follow CLIP_DURATION_MS.
   */
  const val PROMPT_CLIP = "Ich habe eine kurze Videoaufnahme (5 s) gemacht. Was passiert hier?"

  /** A short clip is a burst of frames at [CLIP_FPS], described as one
   *  video attachment plus a still image. */
  const val CLIP_DURATION_MS = 5_000L
  /**
   * clipFrameCount counts whole seconds: 5000 / 1000 * 10 = 50 frames, and 5500 ms would also give
   * 50.
   */
  const val CLIP_FPS = 10
  const val MAX_CLIP_BYTES = 6_000_000

  /** 5 s at 10 fps. */
  val clipFrameCount: Int get() = (CLIP_DURATION_MS / 1000L * CLIP_FPS).toInt()

  /** Clamped progress fraction within the clip window, for the recording UI. */
  fun progress(elapsedMs: Long): Float = (elapsedMs.toFloat() / CLIP_DURATION_MS).coerceIn(0f, 1f)

  /**
   * Exactly 5000 ms already counts as finished, when progress is 1f.
   */
  fun isClipFinished(elapsedMs: Long): Boolean = elapsedMs >= CLIP_DURATION_MS

  fun snapshotRequest(sessionKey: String?, snapshot: Snapshot, prompt: String = PROMPT_SNAPSHOT): JsonObject =
    SnapshotParams.chatSendWithImage(
      sessionKey,
      prompt,
      snapshot.dataUrl(),
      snapshot.toJson(),
    )

  fun clipRequest(sessionKey: String?, frames: List<Snapshot>, prompt: String = PROMPT_CLIP): JsonObject {
    // first() below needs a frame, so an empty list throws IllegalArgumentException here.
    require(frames.isNotEmpty()) { "a clip needs at least one frame" }
    val videoAttachment =
      JsonObject().apply {
        addProperty("type", "video")
        addProperty("mimeType", "image/jpeg;sequence")
        addProperty("fps", CLIP_FPS)
        addProperty("durationMs", CLIP_DURATION_MS)
        // This is the actual list size, which may differ from clipFrameCount.
        addProperty("frameCount", frames.size)
        val frameArr = JsonArray()
        frames.forEach { frameArr.add(it.dataUrl()) }
        add("frames", frameArr)
        addProperty("note", "5s-Aufnahme der Companion-Kamera")
      }
    // Representative still frame alongside the video.
    val stillAttachment =
      JsonObject().apply {
        addProperty("type", "image")
        addProperty("mimeType", "image/jpeg")
        // The first frame is sent twice, here and in frames.
        addProperty("dataUrl", frames.first().dataUrl())
      }
    return JsonObject().apply {
      // A null key leaves the field out instead of writing JSON null.
      if (sessionKey != null) addProperty("sessionKey", sessionKey)
      addProperty("message", prompt)
      val arr = JsonArray()
      arr.add(videoAttachment)
      arr.add(stillAttachment)
      add("attachments", arr)
    }
  }

  /**
   * The "/ 5 s" in the Recording text is fixed as well.
   */
  fun statusText(state: CameraWidgetState): String =
    when (state) {
      CameraWidgetState.Idle -> "Klein, gedimmt, nur auf Wunsch"
      is CameraWidgetState.Recording -> "Aufnahme … ${(state.progress * CLIP_DURATION_MS / 1000f).coerceAtLeast(0f).format1()} / 5 s"
      CameraWidgetState.Sending -> "Sende an OpenClaw …"
      is CameraWidgetState.Sent -> "Gesendet · ${state.resultId}"
      is CameraWidgetState.Error -> "Fehler: ${state.reason}"
    }

  /**
   * This uses the default locale, so a German one prints "2,5".
   */
  private fun Float.format1(): String = "%.1f".format(this)
}
