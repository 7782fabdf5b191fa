/*
 * Blends each light sensor reading into the controller's ambient light value, so the face follows
 * room brightness without jumping on single readings.
 */
package ai.openclaw.companion

import ai.openclaw.companion.face.AmbientLight
import ai.openclaw.companion.face.FaceController
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

/** Feeds the ambient light sensor into a [FaceController], smoothed over readings. */
class AmbientLightListener(private val controller: FaceController) : SensorEventListener {
  override fun onSensorChanged(event: SensorEvent) {
    // A reading with no values leaves the stored level unchanged.
    val lux = event.values.firstOrNull() ?: return
    // Each reading moves the value 30% toward the normalized lux, so 0.5 followed by a normalized
    // 1.0 becomes 0.65.
    controller.ambientLight = controller.ambientLight * 0.7f + AmbientLight.normalize(lux) * 0.3f
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
