/*
 * Declares the callbacks the settings screens send into the app, one per setting or command,
 * grouped by section. Most take the new value of a single setting, while onBack, syncWakePhrase,
 * backup, openLogs, about and reset take no arguments.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.BrightnessMode
import ai.openclaw.companion.state.CameraResolution
import ai.openclaw.companion.state.ReconnectMode
import ai.openclaw.companion.state.ScreenTimeout
import ai.openclaw.companion.state.VoiceType

/**
 * Callbacks from the settings screens into the app.
 */
interface SettingsActions {
  fun onBack()

  // Setup.
  fun name(value: String)

  fun autoStart(enabled: Boolean)

  fun brightness(value: BrightnessMode)

  // Profile.
  fun wakeWord(enabled: Boolean)

  fun wakePhrase(value: String)

  fun voice(value: VoiceType)

  fun syncWakePhrase()

  // Gateway.
  fun gatewayUrl(value: String)

  fun reconnect(value: ReconnectMode)

  fun reconnectInterval(seconds: Int)

  // Automation.
  fun cameraPassive(enabled: Boolean)

  fun cameraActive(enabled: Boolean)

  fun cameraPatternLearning(enabled: Boolean)

  fun cameraResolution(value: CameraResolution)

  fun interrupt(enabled: Boolean)

  fun reactions(enabled: Boolean)

  fun moods(enabled: Boolean)

  fun autonomy(enabled: Boolean)

  fun nightMode(enabled: Boolean)

  /**
   * Both bounds are minutes and arrive in one call, so a range is set at once; this interface
   * fixes neither their order nor their limits.
   */
  fun nightRange(startMinute: Int, endMinute: Int)

  // Display.
  fun alwaysOn(enabled: Boolean)

  /**
   * The four widget toggles share names with the CompanionSettings fields that MenuTile.visible
   * reads to hide tiles from the filtered menu grid.
   */
  fun weatherWidget(enabled: Boolean)

  fun clockWidget(enabled: Boolean)

  fun todoWidget(enabled: Boolean)

  fun cameraWidget(enabled: Boolean)

  // Advanced.
  fun screenTimeout(value: ScreenTimeout)

  fun verboseLogging(enabled: Boolean)

  fun backup()

  fun openLogs()

  fun about()

  fun reset()
}
