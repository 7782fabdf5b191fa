/*
 * Holds the navigation stack, the onboarding step and a copy of the stored settings as Compose
 * state, and rebuilds the action objects and widget slots from them on each recomposition before
 * passing everything to MenuHost. Settings flow one way: the repository's emissions fill
 * settingsState, and the effects below read it to pick the root screen. Every action writes a new
 * value into nav or onboardingStep, never changing the old one, and that write triggers the
 * recomposition. settingsLoaded goes from false to true only after the first emission, and the
 * onboarding redirect waits for it.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.CompanionSettings
import ai.openclaw.companion.state.SettingsRepository
import ai.openclaw.companion.widgets.Appointment
import ai.openclaw.companion.widgets.CameraCapture
import ai.openclaw.companion.widgets.CameraWidget
import ai.openclaw.companion.widgets.ClockWidget
import ai.openclaw.companion.widgets.QuickActionsPanel
import ai.openclaw.companion.widgets.QuickActionsRepository
import ai.openclaw.companion.widgets.StandbyPolicy
import ai.openclaw.companion.widgets.TodoItem
import ai.openclaw.companion.widgets.TodoWidget
import ai.openclaw.companion.widgets.WeatherWidget
import ai.openclaw.companion.widgets.WidgetDataSource
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import java.io.File
import kotlinx.coroutines.launch

/**
 * The menu side of the app: owns the navigation and the onboarding step, keeps the settings
 * from [settingsRepository], turns taps and swipes on the face into navigation, and hands the
 * screens, their actions and the widget slots to [MenuHost]. First run (onboarding not completed)
 * starts at the onboarding.
 */
@Composable
fun CompanionMenuRoot(
  settingsRepository: SettingsRepository,
  faceLayer: @Composable () -> Unit,
  gatewayConnected: Boolean,
  gatewayStatus: String,
  microphoneGranted: Boolean,
  cameraGranted: Boolean,
  notificationsGranted: Boolean,
  voiceListening: VoiceListenState,
  hasTranscript: Boolean,
  onTouch: () -> Unit,
  widgetSource: WidgetDataSource,
  cameraCapture: CameraCapture,
  onListenForTodo: suspend () -> String?,
  onReminderShown: (TodoItem) -> Unit,
  quickActions: QuickActionsRepository,
  sleeping: Boolean,
  permissionsTick: Int,
  onSleepNow: () -> Unit,
  onRequestPermissions: () -> Unit,
  onPairing: () -> Unit,
  onReconnect: () -> Unit,
  onWakePhraseChanged: () -> Unit,
  onMenuVisibility: (Boolean) -> Unit,
) {
  // Coroutines launched from the actions belong to this composition and are cancelled when it
  // leaves.
  val scope = rememberCoroutineScope()
  val haptics = LocalHapticFeedback.current
  val nav = remember { mutableStateOf(NavState()) }
  // Kept only for the life of this composition, so a recreated screen starts the onboarding again
  // at SPLASH.
  val onboardingStep = remember { mutableStateOf(OnboardingStep.SPLASH) }
  val settingsState = remember { mutableStateOf(CompanionSettings()) }
  val settingsLoaded = remember { mutableStateOf(false) }
  // Both are passed to detectFaceTaps; lastWidget is set below whenever a widget screen becomes
  // current.
  val lastTapAt = remember { mutableLongStateOf(0L) }
  val lastWidget = remember { mutableStateOf<Screen?>(null) }
  val settings = settingsState.value

  // Keyed on the repository, so a new repository restarts the collection; each emission replaces
  // the whole settings copy.
  LaunchedEffect(settingsRepository) {
    settingsRepository.settings.collect {
      applySettings(settingsState, it)
      settingsLoaded.value = true
    }
  }
  // Only the stored value counts, read when the effect runs: the defaults before the first read
  // would show onboarding to a device that finished it.
  LaunchedEffect(settingsLoaded.value, settings.onboardingCompleted) {
    val completed = settingsState.value.onboardingCompleted
    // Worked cases: not loaded yet gives no change; loaded and not completed makes Onboarding the
    // only root; completed while Onboarding is shown resets to a fresh NavState.
    if (settingsLoaded.value && !completed && nav.value.current != Screen.Onboarding) {
      nav.value = nav.value.replaceRoot(Screen.Onboarding)
    } else if (completed && nav.value.current == Screen.Onboarding) {
      // Pairing from the gateway step completes the onboarding as well.
      nav.value = NavState()
    }
  }
  val current = nav.value.current
  // Runs once per change of the current screen; every screen except Face reports the menu as
  // visible.
  LaunchedEffect(current) {
    if (current.isWidget()) lastWidget.value = current
    onMenuVisibility(current != Screen.Face)
  }

  val reconnect = onReconnect
  // A function that ignores its argument and returns a new actions object on each call, built
  // again on every recomposition.
  val menuActions = { _: () -> Unit ->
    object : MainMenuActions {
      override fun onTile(tile: MenuTile) {
        when (tile) {
          // WAKE and SLEEP run their callback and drop the whole stack to the root; any other tile
          // without a destination does nothing.
          MenuTile.WAKE -> { onTouch(); nav.value = nav.value.toRoot() }
          MenuTile.SLEEP -> { onSleepNow(); nav.value = nav.value.toRoot() }
          else -> tile.destination?.let { nav.value = nav.value.navigate(it) }
        }
      }

      override fun onBack() { nav.value = nav.value.back() }

      override fun onOpenSettings() { nav.value = nav.value.navigate(Screen.Settings) }

      // The parameter, not this member, which shares its name.
      override fun onReconnect() = reconnect()
    }
  }
  // Remembered while the repository and scope stay the same, so the lambdas captured here come
  // from the first composition with them.
  val settingsActions = remember(settingsRepository, scope) {
    settingsActions(
      repository = settingsRepository,
      scope = scope,
      onBack = { nav.value = nav.value.back() },
      reset = { scope.launch { resetSettings(settingsRepository) } },
      onSyncWakePhrase = onWakePhraseChanged,
    )
  }
  // Rebuilt from the current step each time; next, skip and back write the step it computes, which
  // recomposes with a new progress.
  val progress = OnboardingProgress(onboardingStep.value)
  // Not remembered, so MenuHost gets a fresh object each recomposition; saving the name and
  // finishing run as coroutines in scope.
  val onboardingActions = object : OnboardingActions {
    override fun setName(value: String) { scope.launch { saveName(settingsRepository, value) } }
    override fun requestPermissions() = onRequestPermissions()
    override fun pairWithGateway() = onPairing()
    override fun next() { onboardingStep.value = progress.next() }
    override fun skip() { onboardingStep.value = progress.skipToEnd() }
    override fun back() { onboardingStep.value = progress.previous() }
    override fun finish() { scope.launch { finishOnboarding(settingsRepository, onboardingStep, nav) } }
  }
  // The lambdas read settings and sleeping when they run, so the clock's StandbyPolicy reflects
  // the latest settings on each recomposition.
  val widgets = WidgetSlots(
    weather = { WeatherWidget(widgetSource) },
    clock = {
      ClockWidget(
        standbyPolicy = StandbyPolicy(
          settings.alwaysOn, settings.nightModeEnabled, settings.nightStartMinute, settings.nightEndMinute, sleeping,
        ),
      )
    },
    todos = {
      TodoWidget(widgetSource, listen = { onListenForTodo().orEmpty() }, onReminder = onReminderShown)
    },
    camera = { CameraWidget(widgetSource, capture = cameraCapture) },
    quickActions = {
      val view = LocalView.current
      val appointment by produceState<Appointment?>(null, widgetSource) {
        // Fetched once per widgetSource; any exception leaves the appointment null, so the panel
        // gets no appointment instead of failing.
        value = runCatching { widgetSource.nextAppointment() }.getOrNull()
      }
      QuickActionsPanel(quickActions, onScreenshot = { saveScreenshot(view.rootView) }, nextAppointment = appointment)
    },
  )

  MenuHost(
    nav = nav.value,
    settings = settings,
    face = {
      // Taps and swipes reach the face only while it is the screen shown.
      SwipeLayer(
        onSwipeUp = { if (nav.value.current == Screen.Face) nav.value = nav.value.navigate(Screen.MainMenu) },
        onSwipeDown = { nav.value = nav.value.toRoot() },
      ) {
        Box(
          Modifier.fillMaxSize().pointerInput(current == Screen.Face) {
            if (current == Screen.Face) detectFaceTaps(haptics, lastTapAt, nav, onTouch, lastWidget)
          },
        ) { faceLayer() }
      }
    },
    menuActions = menuActions,
    settingsActions = settingsActions,
    onboardingActions = onboardingActions,
    onboardingProgress = progress,
    gatewayOnline = gatewayConnected,
    gatewayStatus = gatewayStatus,
    micGranted = microphoneGranted,
    cameraGranted = cameraGranted,
    notificationsGranted = notificationsGranted,
    testHeard = hasTranscript,
    voiceListening = voiceListening,
    permissionEpoch = permissionsTick,
    widgets = widgets,
  )
}

/** The quick action's screenshot: what the screen shows, as a PNG in the app's pictures folder. */
private fun saveScreenshot(view: View) {
  val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
  view.draw(Canvas(bitmap))
  // Without an app external pictures folder nothing is written; the drawn bitmap is simply
  // dropped.
  val dir = view.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return
  // The millisecond timestamp gives each screenshot its own file name; PNG is lossless, so the
  // quality value 100 has no effect.
  File(dir, "screenshot-${System.currentTimeMillis()}.png").outputStream().use {
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
  }
}
