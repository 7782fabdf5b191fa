package ai.openclaw.companion.voice

import android.media.MediaDataSource

/** A [MediaDataSource] over an in-memory clip, so [android.media.MediaPlayer] can play spoken audio without a file. */
class ByteArrayDataSource(private val data: ByteArray) : MediaDataSource() {
  override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
    // -1 tells the player that the end of the clip is reached.
    if (position >= data.size) return -1
    val count = minOf(size.toLong(), data.size - position).toInt()
    System.arraycopy(data, position.toInt(), buffer, offset, count)
    return count
  }

  override fun getSize(): Long = data.size.toLong()

  override fun close() {}
}
