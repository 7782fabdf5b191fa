package ai.openclaw.companion.camera

import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * [FaceEngine] backed by ML Kit's on-device face detection, in fast mode with landmarks, classification
 * and tracking enabled. Each [LumaFrame] is converted to a gray [Bitmap] and passed to ML Kit together with
 * the frame rotation; every detected face is returned as a [DetectedFace]. A closed engine, a failed
 * detection or a timeout yields an empty list.
 */
class MlKitFaceEngine(
  private val timeoutMs: Long = 1_000L,
) : FaceEngine {
  /**
   * Tracking is enabled so faces carry a trackingId that can match across frames.
   */
  private val options: FaceDetectorOptions =
    FaceDetectorOptions
      .Builder()
      .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
      .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
      .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
      .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
      .setMinFaceSize(MIN_FACE_SIZE)
      .enableTracking()
      .build()

  private val detector: FaceDetector = FaceDetection.getClient(options)
  private val closed = AtomicBoolean(false)

  override fun detect(
    luma: LumaFrame,
    rotationDegrees: Int,
  ): List<DetectedFace> {
    // Once closed, the detector client is not called again.
    if (closed.get()) return emptyList()
    val bitmap = LumaBitmaps.toBitmap(luma)
    return try {
      // ML Kit takes only 0, 90, 180 or 270, so -90 is passed as 270; any rejection of the image
      // lands in the catch below.
      val image = InputImage.fromBitmap(bitmap, ImageTransform.normalizeRotation(rotationDegrees))
      // Blocks until ML Kit finishes or the timeout expires.
      val faces = Tasks.await(detector.process(image), timeoutMs, TimeUnit.MILLISECONDS)
      faces.map { toDetectedFace(it) }
    } catch (_: InterruptedException) {
      // The interrupt is swallowed, so the flag is restored for code further up the thread.
      Thread.currentThread().interrupt()
      emptyList()
    } catch (_: Exception) {
      emptyList()
    } finally {
      // Every call allocates a full-frame bitmap; it is recycled on every exit path, including
      // failures.
      bitmap.recycle()
    }
  }

  override fun close() {
    // compareAndSet makes close idempotent: only the first caller closes the detector, even with
    // concurrent calls.
    if (!closed.compareAndSet(false, true)) return
    // A failure while closing the detector is not propagated.
    runCatching { detector.close() }
  }

  private fun toDetectedFace(face: Face): DetectedFace {
    val r = face.boundingBox
    // Without a tracking id, hashCode still gives a non-null id, but trackingId stays null so
    // consumers can tell the cases apart.
    val id = face.trackingId ?: face.hashCode()
    // A null or throwing eye-open probability reads as 1f (open); the smile probability below
    // falls back to 0f instead.
    val safe = { fn: () -> Float? -> runCatching { fn() }.getOrNull() ?: 1f }
    return DetectedFace(
      id = id,
      bounds = Box(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat()),
      headAngleY = face.headEulerAngleY,
      headAngleX = face.headEulerAngleX,
      leftEyeOpen = safe { face.leftEyeOpenProbability },
      rightEyeOpen = safe { face.rightEyeOpenProbability },
      smilingProbability = runCatching { face.smilingProbability ?: 0f }.getOrDefault(0f),
      trackingId = face.trackingId,
    )
  }

  companion object {
    /** Smallest face, relative to the image size, that ML Kit reports. */
    const val MIN_FACE_SIZE = 0.10f
  }
}
