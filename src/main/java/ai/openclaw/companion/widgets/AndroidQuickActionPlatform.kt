/*
 * Connects quick actions to the Android camera and audio services, both to report each action's
 * state and to carry it out. The torch flag is kept in step by a callback registered at
 * construction and removed in release, so release belongs at the end of the platform's life.
 * Volume actions read and set the music stream, take the next level from QuickVolumeLogic and
 * record it in a mute memory, which refresh also feeds. Exceptions from the system services are
 * caught and become null, a fallback maximum or a user-facing message.
 */
package ai.openclaw.companion.widgets

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager

/**
 * Android-Plattformschicht fuer Quick-Actions. Der Taschenlampen-Zustand wird
 * ueber [CameraManager.registerTorchCallback] nachgefuehrt.
 */
class AndroidQuickActionPlatform(
  private val context: Context,
) : QuickActionPlatform {
  /**
   * Changed only by the torch callback and by a successful toggle in perform; it reads false until
   * the system reports a torch state.
   */
  private var torchOn = false
  private val cameraManager = (context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager)
  private val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
  private val muteMemory = QuickVolumeLogic.MuteMemory()

  private val torchCallback = object : CameraManager.TorchCallback() {
    override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
      torchOn = enabled
    }
  }

  init {
    runCatching { cameraManager?.registerTorchCallback(torchCallback, null) }
  }

  /**
   * Picks the first camera whose characteristics report a flash; any exception from the camera
   * service yields null, which perform reports as "Keine Taschenlampe".
   */
  private fun torchCameraId(): String? = try {
    cameraManager?.cameraIdList?.firstOrNull { id ->
      cameraManager.getCameraCharacteristics(id)
        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
    }
  } catch (_: Throwable) {
    null
  }

  private fun level(): Int? = try {
    audio?.getStreamVolume(AudioManager.STREAM_MUSIC)
  } catch (_: Throwable) {
    null
  }

  /**
   * Falls back to SUGGESTED_MAX when the audio service is missing or throws.
   */
  private fun maxLevel(): Int = try {
    audio?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: QuickVolumeLogic.SUGGESTED_MAX
  } catch (_: Throwable) {
    QuickVolumeLogic.SUGGESTED_MAX
  }

  override fun state(action: QuickAction, appointment: Appointment?): QuickActionState =
    when (action) {
      QuickAction.FLASHLIGHT -> QuickActionState(active = torchOn)
      QuickAction.SCREENSHOT -> QuickActionState()
      // An unreadable level counts as muted and inactive and carries no label.
      QuickAction.VOLUME -> {
        val level = level()
        QuickActionState(
          active = level != null && !QuickVolumeLogic.isMuted(level),
          muted = level == null || QuickVolumeLogic.isMuted(level),
          level = level,
          label = level?.let { "Lautstärke $it" },
        )
      }
      QuickAction.NEXT_APPOINTMENT ->
        QuickActionState(
          active = appointment != null,
          label = appointment?.let(::formatAppointmentShort),
        )
    }

  override fun perform(
    action: QuickAction,
    onScreenshot: () -> Unit,
    appointment: Appointment?,
  ): String =
    when (action) {
      QuickAction.FLASHLIGHT -> {
        val id = torchCameraId() ?: return "Keine Taschenlampe"
        runCatching {
          // The flag flips only if setTorchMode returns without throwing, so a failure keeps the
          // old state and yields the unavailable message.
          cameraManager?.setTorchMode(id, !torchOn)
          torchOn = !torchOn
        }.fold(
          onSuccess = { if (torchOn) "Licht an" else "Licht aus" },
          onFailure = { "Taschenlampe nicht verfügbar" },
        )
      }
      QuickAction.SCREENSHOT -> {
        onScreenshot()
        "Screenshot"
      }
      QuickAction.VOLUME -> {
        val amgr = audio ?: return "Lautstärke nicht verfügbar"
        // An unreadable level is treated as 0, and its mute state is judged by
        // QuickVolumeLogic.isMuted.
        val current = level() ?: 0
        val next = QuickVolumeLogic.cycle(current, QuickVolumeLogic.isMuted(current), maxLevel())
        runCatching {
          // Setzt das Ziel direkt; flags 0 means no system volume UI is shown.
          amgr.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
        }
        // The mute memory gets the target level whether or not setting the volume succeeded.
        muteMemory.onLevel(next)
        "Lautstärke $next"
      }
      QuickAction.NEXT_APPOINTMENT ->
        appointment?.let(::formatAppointmentShort) ?: "Kein Termin"
    }

  override fun refresh(action: QuickAction) {
    if (action == QuickAction.VOLUME) {
      // Only VOLUME keeps extra state, so this brings the mute memory up to date with level
      // changes made outside the widget.
      level()?.let { muteMemory.onLevel(it) }
    }
  }

  override fun release() {
    // Pairs with the registration in init; errors here are swallowed.
    runCatching { cameraManager?.unregisterTorchCallback(torchCallback) }
  }
}
