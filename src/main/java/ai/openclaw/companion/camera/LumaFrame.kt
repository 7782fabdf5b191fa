package ai.openclaw.companion.camera

/**
 * One analyzed frame handed to the engine: a grayscale (luminance) plane plus its geometry.
 *
 * Pixel (x, y) is read from `data[y * rowStride + x * pixelStride]`. The bare [of] factory builds a
 * tightly-packed buffer (stride == width, pixel stride 1); other strides can be passed via the full
 * constructor.
 */
class LumaFrame(
  val width: Int,
  val height: Int,
  val timestampMs: Long,
  val data: ByteArray,
  val rowStride: Int = width,
  val pixelStride: Int = 1,
) {
  init {
    require(width > 0 && height > 0) { "size must be positive" }
    require(rowStride >= width) { "rowStride $rowStride < width $width" }
    // Only the byte just past the last pixel must exist, so padding after the final row is
    // optional: 4x3 with rowStride 6 and pixelStride 1 needs 2*6 + 3 + 1 = 16 bytes.
    require(
      data.size >= (height - 1) * rowStride + (width - 1) * pixelStride + 1,
    ) { "buffer too small for ${width}x$height (rowStride=$rowStride, pixelStride=$pixelStride)" }
  }

  /** Luminance at (x, y) as 0..255. */
  fun luma(x: Int, y: Int): Int = data[y * rowStride + x * pixelStride].toInt() and 0xFF

  /** Mean luminance over the whole frame. */
  fun meanLuma(): Double {
    // Long sum, because 255 per pixel over about 8.4 million pixels already exceeds Int range.
    var sum = 0L
    for (y in 0 until height) {
      val row = y * rowStride
      for (x in 0 until width) {
        sum += data[row + x * pixelStride].toInt() and 0xFF
      }
    }
    // The size product is widened to Long so width * height cannot overflow Int.
    return sum.toDouble() / (width.toLong() * height.toLong())
  }

  companion object {
    /** Build a tightly-packed frame where stride == width and every pixel is one byte. */
    fun of(
      width: Int,
      height: Int,
      timestampMs: Long,
      rows: ByteArray,
    ): LumaFrame = LumaFrame(width, height, timestampMs, rows, rowStride = width, pixelStride = 1)
  }
}
