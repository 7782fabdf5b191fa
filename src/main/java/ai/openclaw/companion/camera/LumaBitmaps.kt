package ai.openclaw.companion.camera

import android.graphics.Bitmap

/**
 * Converts a [LumaFrame] grayscale buffer into an ARGB Android [Bitmap] for ML Kit. Each luma byte becomes
 * an opaque gray pixel (R=G=B=Y).
 */
object LumaBitmaps {
  fun toBitmap(luma: LumaFrame): Bitmap {
    val pixels = IntArray(luma.width * luma.height)
    for (row in 0 until luma.height) {
      // Source rows follow rowStride and pixelStride, while the output array is packed at exactly
      // width pixels per row.
      val rowBase = row * luma.rowStride
      var outBase = row * luma.width
      for (col in 0 until luma.width) {
        // Masking with 0xFF keeps bytes above 127 from sign-extending into the alpha and colour
        // bits.
        val y = luma.data[rowBase + col * luma.pixelStride].toInt() and 0xFF
        pixels[outBase++] = (0xFF shl 24) or (y shl 16) or (y shl 8) or y
      }
    }
    return Bitmap.createBitmap(pixels, luma.width, luma.height, Bitmap.Config.ARGB_8888)
  }
}
