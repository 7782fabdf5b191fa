/*
 * Decides whether hands-free listening may run and turns that decision into user-facing German
 * text or a wake service start. Readiness depends only on RECORD_AUDIO. Notification consent is
 * reported separately and counts as granted below API 33. wakeServiceIssue reports only a missing
 * microphone permission. explanation and startServiceIfAllowed build on it and add
 * WakeWordService's running, capture and detector flags to report a failed service.
 */
package ai.openclaw.companion.voice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/** Runtime microphone consent helper for hands-free Companion. */
object MicrophonePermission {
  /** Hands-free also needs a visible notification to keep the wake service honest. */
  val runtimePermissions: Array<String> =
    buildList {
      // Both permissions are requested together. POST_NOTIFICATIONS is a runtime permission only
      // from API 33 (TIRAMISU), so older devices are asked for the microphone alone.
      add(Manifest.permission.RECORD_AUDIO)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
      }
    }.toTypedArray()

  fun isGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED

  /** Notification status is pure Android capability state; absent before API 33. */
  fun notificationsGranted(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.POST_NOTIFICATIONS,
      ) ==
      PackageManager.PERMISSION_GRANTED

  fun shouldShowRationale(context: Context): Boolean {
    // Only an Activity can ask for a rationale. Any other Context returns false, which sends
    // guidance to the settings text.
    val activity = context as? Activity ?: return false
    return activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
  }

  fun openAppSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a service or the
    // application context.
    context.startActivity(
      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }

  fun guidance(context: Context): String =
    when {
      // Checks run in order: granted first, then rationale. Everything else, including a first
      // request from a non-Activity context, gets the settings instructions.
      isGranted(context) -> "Mikrofon bereit"
      shouldShowRationale(context) ->
        "Der Companion braucht das Mikrofon, um zuzuhören. Die Aufnahme wird nur an dein Gateway gesendet."
      else -> "Mikrofon ist gesperrt. Öffne die App-Einstellungen → Berechtigungen → Mikrofon."
    }

  /**
   * User-readable copy for the current voice capability state: a permission problem first,
   * then a wake service that is not running or whose capture or detector failed.
   */
  fun explanation(
    context: Context,
    enabled: Boolean = true,
  ): String? = wakeServiceIssue(context, enabled)?.explanation ?: when {
    // When disabled, wakeServiceIssue is also null, so a disabled feature never yields text.
    !enabled -> null
    // A stopped service and a capture or detector failure both map to the same ServiceFailed copy.
    !WakeWordService.isRunning.get() -> WakeServiceIssue.ServiceFailed.explanation
    WakeWordService.captureFailed.get() || WakeWordService.detectorFailed.get() ->
      WakeServiceIssue.ServiceFailed.explanation
    else -> null
  }

  /** Shared gate for service/UI: listening needs mic consent. */
  fun canStartListening(context: Context): Boolean = isGranted(context)

  /** Permission problem that blocks the wake service, if any. */
  fun wakeServiceIssue(
    context: Context,
    enabled: Boolean = true,
  ): WakeServiceIssue? = if (enabled && !isGranted(context)) WakeServiceIssue.PermissionMissing else null

  /** Starts the listener only when the permission boundary allows it. */
  fun startServiceIfAllowed(
    context: Context,
    enabled: Boolean = true,
  ): WakeServiceStart {
    // A permission problem wins. When disabled, there is no issue and the next line reports not
    // started.
    wakeServiceIssue(context, enabled)?.let { return WakeServiceStart(false, it) }
    if (!enabled) return WakeServiceStart(false, null)
    // An already running service is not restarted. It reports not started, and flags ServiceFailed
    // only when the service is not listening.
    if (WakeWordService.isRunning.get()) {
      val issue =
        WakeServiceIssue.ServiceFailed.takeUnless { WakeWordService.isListening }
      return WakeServiceStart(false, issue)
    }
    // Cleared first, because the check below reads lastStartError right after start returns, so an
    // older error is not taken as this call's failure.
    WakeWordService.lastStartError = null
    WakeWordService.start(context)
    return if (WakeWordService.lastStartError != null) {
      WakeServiceStart(false, WakeServiceIssue.ServiceFailed)
    } else {
      WakeServiceStart(true, null)
    }
  }
}
