/*
 * Carries audio bytes plus optional format labels; emptiness depends on the bytes alone.
 */
package ai.openclaw.companion.voice

data class SpokenAudio(
  val audio: ByteArray,
  val mimeType: String? = null,
  val outputFormat: String? = null,
) {
  val isEmpty: Boolean get() = audio.isEmpty()
}
