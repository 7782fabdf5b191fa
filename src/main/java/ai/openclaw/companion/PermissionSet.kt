package ai.openclaw.companion

import android.Manifest
import android.content.Context
import android.os.Build

/** The runtime permissions the companion asks for. */
object PermissionSet {
  val runtimePermissions: List<String> = buildList {
    add(Manifest.permission.CAMERA)
    add(Manifest.permission.RECORD_AUDIO)
    // Notifications need a runtime grant only from API 33 upward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      add(Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  /** Notes that [permissions] were asked for: before the first request none is refused for good. */
  fun markRequested(context: Context, permissions: Collection<String>) =
    prefs(context).edit().apply { permissions.forEach { putBoolean(it, true) } }.apply()

  fun wasRequested(context: Context, permission: String): Boolean = prefs(context).getBoolean(permission, false)

  private fun prefs(context: Context) = context.getSharedPreferences("permissions_requested", Context.MODE_PRIVATE)
}
