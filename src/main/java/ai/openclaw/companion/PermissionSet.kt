package ai.openclaw.companion

import android.Manifest
import android.os.Build

/** The runtime permissions the companion asks for. */
object PermissionSet {
  val runtimePermissions: List<String> = buildList {
    add(Manifest.permission.CAMERA)
    add(Manifest.permission.RECORD_AUDIO)
    // Notifications need a runtime grant only from API 33 upward.
    if (Build.VERSION.SDK_INT >= 33) {
      add(Manifest.permission.POST_NOTIFICATIONS)
    }
  }
}
