package ai.openclaw.companion.camera

/**
 * Pure transforms from the unrotated image buffer into the rotated (upright), optionally mirrored and
 * scaled space a face box is shown in.
 */
object ImageTransform {
  /**
   * Size of the frame after rotating a `width x height` buffer by [rotationDegrees] (0/90/180/270). 90 and
   * 270 swap width/height; 0/180 leave them.
   */
  fun rotatedSize(
    width: Int,
    height: Int,
    rotationDegrees: Int,
  ): Pair<Int, Int> {
    // Normalising first makes -90 behave as 270 and 450 as 90; e.g. a 640x480 buffer at 90 gives
    // 480x640.
    val swap = normalizeRotation(rotationDegrees) % 180 == 90
    return if (swap) height to width else width to height
  }

  /**
   * Map a [box] given in the unrotated [imageWidth] x [imageHeight] buffer into the space obtained by
   * rotating that buffer by [rotationDegrees], optionally mirror the horizontal axis, and scale the result
   * to [outWidth] x [outHeight] (an axis whose output size is not positive is left unscaled).
   *
   * Per rotation, a point (x, y) maps to:
   *  - 0°: (x, y).
   *  - 90°: (imageHeight - y, x).
   *  - 180°: (imageWidth - x, imageHeight - y).
   *  - 270°: (y, imageWidth - x).
   * Mirroring then sets x = rw - x, where rw is the rotated width.
   * A buffer with a non-positive size returns [box] unchanged.
   */
  fun transform(
    box: Box,
    imageWidth: Int,
    imageHeight: Int,
    rotationDegrees: Int,
    mirrored: Boolean,
    outWidth: Float = 0f,
    outHeight: Float = 0f,
  ): Box {
    if (imageWidth <= 0 || imageHeight <= 0) return box
    val rr = normalizeRotation(rotationDegrees)
    // Rotated-space dimensions.
    val (rw, rh) = rotatedSize(imageWidth, imageHeight, rr)
    // Scales run from rotated space to the output, e.g. rw = 480 and outWidth = 960 give sx = 2.
    val sx = if (outWidth > 0f) outWidth / rw else 1f
    val sy = if (outHeight > 0f) outHeight / rh else 1f

    fun map(xr: Float, yr: Float): Pair<Float, Float> =
      when (rr) {
        90 -> (imageHeight - yr) to xr
        180 -> (imageWidth - xr) to (imageHeight - yr)
        270 -> yr to (imageWidth - xr)
        else -> xr to yr
      }
    // Opposite corners are mapped independently; after rotation they need not still be top-left
    // and bottom-right.
    var (l, t) = map(box.left, box.top)
    var (r, b) = map(box.right, box.bottom)
    if (mirrored) {
      // Both mirrored edges are computed from the pre-mirror pair before either is written, so mr
      // never reads an already mirrored l.
      val ml = rw - r
      val mr = rw - l
      l = ml
      r = mr
    }
    // Rotation or mirroring can put the mapped left edge to the right of the mapped right edge;
    // reorder so the result keeps left <= right and top <= bottom.
    val (left, right) = if (l <= r) l to r else r to l
    val (top, bottom) = if (t <= b) t to b else b to t
    return Box(left * sx, top * sy, right * sx, bottom * sy)
  }

  /**
   * Maps any Int, including negatives, into 0..359: -90 gives 270 and 450 gives 90. Values that
   * are not a multiple of 90 take the unrotated mapping and no swap.
   */
  fun normalizeRotation(degrees: Int): Int = ((degrees % 360) + 360) % 360
}
