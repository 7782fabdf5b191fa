/*
 * Composes the companion's whole screen from a `CompanionCoordinator`. It collects the
 * coordinator's state flows, mirrors them into a `FaceController`, and turns state transitions
 * (speech start and end, answers, compliments, noise, barge-in, waking) into timestamped driver
 * events. Permission flags are recomputed when `permissionEpoch` changes or the activity resumes.
 * The coordinator, the light sensor and an observer coroutine are started and stopped with the
 * lifecycle or composition. Layers stack a standby clock at the back, then either pairing or the
 * menu, then the push-to-talk strip, the status column and the permission hints; a non-null
 * `previewEmotion` drives the face from preview values and skips the live effects.
 */
package ai.openclaw.companion

import ai.openclaw.companion.camera.CameraPermission
import ai.openclaw.companion.face.EmotionState
import ai.openclaw.companion.face.FaceController
import ai.openclaw.companion.face.FaceView
import ai.openclaw.companion.face.Mood
import ai.openclaw.companion.menu.CompanionMenuRoot
import ai.openclaw.companion.network.PairingScreen
import ai.openclaw.companion.state.CompanionState
import ai.openclaw.companion.state.ComplimentDetector
import ai.openclaw.companion.state.StandbyFace
import ai.openclaw.companion.state.WakeTrigger
import ai.openclaw.companion.voice.MicrophonePermission
import ai.openclaw.companion.voice.RealtimeState
import ai.openclaw.companion.voice.VoiceStatus
import ai.openclaw.companion.widgets.ClockFace
import ai.openclaw.companion.widgets.ClockModel
import ai.openclaw.companion.widgets.QuickActionsRepository
import ai.openclaw.companion.widgets.WidgetColors

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.SystemClock

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LifecycleStartEffect

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The launcher activity: shows [CompanionRoot] for the app's shared coordinator and serves its
 * permission requests. Every result bumps [permissionEpoch], so the screen checks the grants
 * again, and tells the coordinator, which starts the camera and the wake service once allowed.
 */
class MainActivity : ComponentActivity() {
  private val permissionEpoch = MutableStateFlow(0)
  private lateinit var coordinator: CompanionCoordinator

  private val permissionRequest =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
      PermissionSet.markRequested(this, result.keys)
      permissionEpoch.value += 1
      coordinator.onCameraPermissionResult()
      coordinator.startWakeServiceIfEnabled()
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    coordinator = (application as CompanionApp).getCoordinator()
    setContent {
      CompanionRoot(
        coordinator = coordinator,
        onRequestCamera = { permissionRequest.launch(CameraPermission.runtimePermissions) },
        onRequestMicrophone = { permissionRequest.launch(MicrophonePermission.runtimePermissions) },
        onRequestPermissions = { permissionRequest.launch(PermissionSet.runtimePermissions.toTypedArray()) },
        permissionEpoch = permissionEpoch,
      )
    }
  }
}

@Composable
fun CompanionRoot(
  coordinator: CompanionCoordinator,
  onRequestCamera: () -> Unit = {},
  onRequestMicrophone: () -> Unit = {},
  onRequestPermissions: () -> Unit = {},
  previewEmotion: EmotionState? = null,
  previewMood: Mood? = null,
  permissionEpoch: StateFlow<Int> = remember { MutableStateFlow(0) },
) {
  val context = LocalContext.current
  // The controller is remembered per coordinator, so a new coordinator gets a fresh controller,
  // and the effects keyed on `coordinator` below restart along with it.
  val controller = remember(coordinator) { FaceController() }
  val pttScope = rememberCoroutineScope()
  // Created once for the life of this composition and released by the `DisposableEffect` keyed on
  // it further down.
  val tapSound = remember { TapSound() }
  // Guards against overlapping push-to-talk sessions: it is set on a tap and cleared only by the
  // callback handed to `pushToTalkSession`.
  var pttBusy by remember { mutableStateOf(false) }
  val health by coordinator.health.collectAsState()
  val faceState by coordinator.faceState.collectAsState()
  val voiceState by coordinator.voiceState.collectAsState()
  val explanation by coordinator.explanation.collectAsState()
  val voiceStatus by coordinator.voiceStatus.collectAsState()
  val lastUtterance by coordinator.lastUtterance.collectAsState()
  val utteranceTick by coordinator.utteranceTick.collectAsState()
  val noiseTick by coordinator.noiseTick.collectAsState()
  val bargeInTick by coordinator.bargeInTick.collectAsState()
  val lastAnswer by coordinator.lastAnswer.collectAsState()
  val settings by coordinator.settings.collectAsState()
  val snapshot by coordinator.snapshot.collectAsState()
  val permissionsTick by permissionEpoch.collectAsState()
  // Zusätzlich zu `permissionEpoch` werden Berechtigungen bei jedem Resume neu geprüft.
  var permissionFallbackTick by remember { mutableIntStateOf(0) }
  // Each check reruns only when one of the two ticks changes and is otherwise served from the
  // cache. For example, coming back from system settings fires ON_RESUME, the fallback tick goes
  // from 0 to 1, and all three checks run again.
  val micGranted =
    remember(permissionsTick, permissionFallbackTick) {
      MicrophonePermission.isGranted(context)
    }
  val cameraGranted =
    remember(permissionsTick, permissionFallbackTick) {
      CameraPermission.isGranted(context)
    }
  val notificationsGranted =
    remember(permissionsTick, permissionFallbackTick) {
      MicrophonePermission.notificationsGranted(context)
    }
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    permissionFallbackTick++
  }
  // Recomputed on every recomposition from the wake-word setting, the cached mic permission and
  // the coordinator's listening and issue flows, which are collected inline here.
  val voiceListening =
    VoiceStatus.listenState(
      wakeEnabled = settings.wakeWordEnabled,
      micGranted = micGranted,
      listening = coordinator.voiceListening.collectAsState().value,
      issue = coordinator.voiceIssue.collectAsState().value,
    )
  val onboardingCompleted = settings.onboardingCompleted
  var showPairing by remember { mutableStateOf(false) }
  var menuOpen by remember { mutableStateOf(false) }
  val pairingManager = remember { coordinator.pairingManager() }
  // In preview mode the face shows the preview emotion, with the mood defaulting to CONTENT and
  // every activity flag off. Otherwise speaking is true when either the face state says so or the
  // voice is SPEAKING, and thinking follows the THINKING voice state.
  LaunchedEffect(faceState, voiceState, previewEmotion, previewMood, health.blind) {
    if (previewEmotion != null) {
      controller.emotion = previewEmotion
      controller.mood = previewMood ?: Mood.CONTENT
      controller.isListening = false
      controller.isSpeaking = false
      controller.isThinking = false
      controller.blind = false
    } else {
      controller.emotion = faceState.emotion
      controller.mood = faceState.mood
      controller.isListening = faceState.listening
      controller.isSpeaking = faceState.speaking || voiceState == RealtimeState.SPEAKING
      controller.isThinking = voiceState == RealtimeState.THINKING
      controller.blind = health.blind
    }
  }
  // Antwort eingetroffen, während noch gedacht wird -> Sprech-Anforderung an den FaceDriver.
  LaunchedEffect(lastAnswer) {
    // A speak request is sent only when a non-null answer arrives while the voice is still
    // THINKING. Answers that arrive in any other state reach the driver only through the
    // voice-state transitions below.
    if (previewEmotion == null && voiceState == RealtimeState.THINKING && lastAnswer != null) {
      controller.driver.onSpeakRequested(SystemClock.uptimeMillis())
    }
  }

  // Sprech-Anfang/-Ende als Signale für den FaceDriver.
  var prevVoice by remember { mutableStateOf<RealtimeState?>(null) }
  // `prevVoice` still holds the previous state during the checks because it is written last. For
  // example, THINKING→SPEAKING calls onSpeakStarted, SPEAKING→IDLE calls onSpeakEnded, and
  // THINKING→IDLE also calls onSpeakEnded. The first run starts from null and sends nothing unless
  // the state is already SPEAKING.
  LaunchedEffect(voiceState) {
    if (previewEmotion == null) {
      val now = SystemClock.uptimeMillis()
      if (voiceState == RealtimeState.SPEAKING) {
        controller.driver.onSpeakStarted(now)
      } else if (prevVoice == RealtimeState.SPEAKING) {
        controller.driver.onSpeakEnded(now)
      } else if (prevVoice == RealtimeState.THINKING && voiceState != RealtimeState.THINKING) {
        // Denken endete ohne Sprechen.
        controller.driver.onSpeakEnded(now)
      }
    }
    // Updated in preview mode as well, so the comparison stays current if preview values are later
    // cleared.
    prevVoice = voiceState
  }

  DisposableEffect(tapSound) { onDispose { tapSound.release() } }
  // A tick of 0 is skipped, so the starting value triggers nothing. The text is read from the
  // flow's current value at the moment the effect runs, not from the collected `lastUtterance`.
  LaunchedEffect(utteranceTick) {
    if (previewEmotion == null && utteranceTick > 0) {
      coordinator.lastUtterance.value?.let { text ->
        if (ComplimentDetector.isCompliment(text)) {
          controller.driver.onCompliment(SystemClock.uptimeMillis())
        }
      }
    }
  }
  // A startle is triggered only while the voice is IDLE, so noise that arrives while listening,
  // thinking or speaking is ignored.
  LaunchedEffect(noiseTick) {
    if (
      previewEmotion == null &&
      noiseTick > 0 &&
      voiceState == RealtimeState.IDLE
    ) {
      controller.driver.onStartle(SystemClock.uptimeMillis())
    }
  }
  // Barge-in: Live-API wurde unterbrochen.
  LaunchedEffect(bargeInTick) {
    if (previewEmotion == null && bargeInTick > 0) {
      controller.driver.onInterrupt(SystemClock.uptimeMillis())
    }
  }
  // Keyed on the controller, so a new coordinator's face gets the light readings. If there is no
  // sensor service or no light sensor, the disposer does nothing.
  DisposableEffect(controller) {
    if (previewEmotion != null) return@DisposableEffect onDispose { }

    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    val lightSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)
    if (sensorManager == null || lightSensor == null) {
      return@DisposableEffect onDispose { }
    }
    val listener = AmbientLightListener(controller)
    sensorManager.registerListener(
      listener,
      lightSensor,
      SensorManager.SENSOR_DELAY_NORMAL,
    )
    // Unregistering here stops light readings from reaching the controller once this composable
    // leaves the screen.
    onDispose { sensorManager.unregisterListener(listener) }
  }
  DisposableEffect(coordinator) {
    // Uses its own scope with a SupervisorJob on the main dispatcher, so a failure in one child
    // does not cancel the scope. On dispose both the job and the scope are cancelled, and a
    // coordinator change relaunches `syncGaze`.
    val observerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val job =
      observerScope.launch {
        syncGaze(controller, coordinator)
      }
    onDispose {
      job.cancel()
      observerScope.cancel()
    }
  }
  // Runs start on ON_START and stop on ON_STOP, when the effect leaves composition, or when the
  // coordinator changes.
  LifecycleStartEffect(coordinator) {
    coordinator.start()
    onStopOrDispose { coordinator.stop() }
  }

  val sleeping = snapshot.state == CompanionState.SCHLAFEND
  val minuteOfDay = rememberMinuteOfDay()
  // `minuteOfDay` refreshes every 30 s, so the clock's visibility can switch up to 30 s after the
  // minute boundary.
  val standbyVisible = StandbyFace.clockVisible(settings, minuteOfDay, sleeping)
  // While the standby clock shows, the window is dimmed to the lowest brightness
  // `WindowBrightness` allows; otherwise it is at full brightness.
  WindowBrightness(if (standbyVisible) StandbyFace.STANDBY_BRIGHTNESS else StandbyFace.AWAKE_BRIGHTNESS)

  // Aufwach-Animation beim Übergang aus dem Schlafzustand, wenn Bewegung,
  // Sprache oder Wakeword geweckt haben.
  var wasSleeping by remember { mutableStateOf(false) }
  // `wasSleeping` starts false, so the first run never plays the waking animation. For example,
  // SCHLAFEND→another state with reason MOTION calls onWaking, while a wake for any reason outside
  // the three listed triggers does not.
  LaunchedEffect(snapshot.state, snapshot.reason) {
    val nowSleeping = snapshot.state == CompanionState.SCHLAFEND
    if (previewEmotion == null &&
      wasSleeping &&
      !nowSleeping &&
      snapshot.reason in
      setOf(WakeTrigger.MOTION, WakeTrigger.SPEECH, WakeTrigger.WAKE_WORD)
    ) {
      controller.driver.onWaking(SystemClock.uptimeMillis())
    }
    wasSleeping = nowSleeping
  }

  val cameraCapture = remember(coordinator) { coordinator.cameraCapture }

  Box(
    modifier = Modifier.fillMaxSize().background(Color.Black),
    contentAlignment = Alignment.TopStart,
  ) {
    // Standby-Uhr — hinter Gesicht und Panels.
    if (standbyVisible) StandbyClock(sleeping)

    // The pairing screen replaces the menu entirely. When pairing finishes, `completePairing` runs
    // in the composition scope, a reconnect is requested, and the menu returns.
    if (showPairing) {
      PairingScreen(
        pairingManager = pairingManager,
        onPaired = { session ->
          pttScope.launch { completePairing(coordinator, session) }
          coordinator.reconnectLast()
          showPairing = false
        },
        identityError = coordinator.identityError(),
        cameraPermissionGranted = cameraGranted,
      )
    } else {
      // The quick-actions repository is rebuilt only when the coordinator changes.
      val quickActions = remember(coordinator) { QuickActionsRepository.from(context) }
      // The touch handler wakes the coordinator, plays a tick only when reactions are enabled, and
      // sets the face to HAPPY and listening directly. Those values hold until the face-sync
      // effect runs again on a face or voice change.
      CompanionMenuRoot(
        settingsRepository = coordinator.settingsRepository,
        faceLayer = { FaceView(controller, Modifier.fillMaxSize()) },
        gatewayConnected = health.gatewayConnected,
        gatewayStatus =
          if (health.gatewayConnected) {
            "Verbunden"
          } else {
            // Falls back to a fixed label when the gateway or its explanation is null.
            health.gateway?.explanation ?: "Nicht verbunden"
          },
        microphoneGranted = micGranted,
        cameraGranted = cameraGranted,
        notificationsGranted = notificationsGranted,
        voiceListening = voiceListening,
        hasTranscript = lastUtterance != null,
        onTouch = {
          // Berührung weckt und lässt das Gesicht reagieren.
          coordinator.onTouch()
          if (settings.reactionsEnabled) tapSound.tick()
          controller.reactToTap(SystemClock.uptimeMillis())
          controller.emotion = EmotionState.HAPPY
          controller.isListening = true
        },
        widgetSource = coordinator.widgetSource,
        cameraCapture = cameraCapture,
        onListenForTodo = { coordinator.listenForTodo() },
        onReminderShown = { item -> coordinator.onReminderFired(item.title) },
        quickActions = quickActions,
        sleeping = sleeping,
        permissionsTick = permissionsTick,
        onSleepNow = {
          // Manuelles Einschlafen: selbes ruhiges Schließen wie abends,
          // ohne auf den Timer zu warten.
          controller.emotion = EmotionState.SLEEPING
          controller.isListening = false
          controller.mood = Mood.TIRED
        },
        onRequestPermissions = onRequestPermissions,
        onPairing = { showPairing = true },
        onReconnect = { coordinator.reconnectLast() },
        onWakePhraseChanged = { coordinator.syncWakePhrase() },
        onMenuVisibility = { menuOpen = it },
      )
    }

    // Tippen zum Sprechen, solange das Wakeword aus ist.
    if (
      !settings.wakeWordEnabled &&
      !standbyVisible &&
      !showPairing &&
      !menuOpen
    ) {
      // The strip shows only without the wake word, standby clock, pairing screen, menu or
      // preview.
      if (previewEmotion == null) {
        Box(
          modifier =
            Modifier
              .align(Alignment.BottomCenter)
              .padding(bottom = 52.dp)
              .fillMaxWidth()
              .height(84.dp)
              .pointerInput(pttBusy) {
                // `pointerInput` is keyed on `pttBusy`, so the detector restarts when it flips.
                // The `!pttBusy` check also drops taps that arrive while a session is running.
                detectTapGestures {
                  if (!pttBusy) {
                    pttBusy = true
                    // The lambda passed to `pushToTalkSession` is the only place the busy flag is cleared,
                    // which re-enables the tap target.
                    pttScope.launch { pushToTalkSession(coordinator) { pttBusy = false } }
                  }
                }
              },
          contentAlignment = Alignment.Center,
        ) {
          // The label switches to the listening text for as long as the busy flag is set.
          Text(
            text = if (pttBusy) "Ich höre …" else "Tippen zum Sprechen",
            color = Color(0xFF8C8C8C),
            fontSize = 16.sp,
          )
        }
      }
    }

    // Erklärung und Status-Zeile unten.
    if (!standbyVisible && !showPairing && !menuOpen && previewEmotion == null) {
      // The status column is hidden under the same conditions as the push-to-talk strip, except
      // that it also shows when the wake word is on.
      Column(
        modifier =
          Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
      ) {
        // Fades in and out over 180 ms. `orEmpty` gives empty text when the explanation has become
        // null during the exit fade.
        AnimatedVisibility(
          visible = explanation != null,
          enter = fadeIn(tween(180)),
          exit = fadeOut(tween(180)),
        ) {
          Text(
            text = explanation.orEmpty(),
            color = WidgetColors.textDim,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
          )
        }
        // The gap appears only while an explanation exists, so the status line sits directly at
        // the top when there is none.
        if (explanation != null) Spacer(Modifier.height(4.dp))
        // Uses the danger color whenever the voice status reports itself as unhealthy.
        Text(
          text = voiceStatus.text,
          color = if (voiceStatus.healthy) WidgetColors.textDim else WidgetColors.danger,
          fontSize = 12.sp,
          textAlign = TextAlign.Center,
        )
      }
    }

    // Appears only after onboarding and while the menu is closed.
    if (health.blind && onboardingCompleted && !menuOpen && previewEmotion == null) {
      BlindHint(
        text = CameraPermission.guidance(context),
        modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp),
        clickable = true,
        onClick = {
          // Dauerhaft abgelehnt: nur noch über die App-Einstellungen erlaubbar.
          if (CameraPermission.isPermanentlyDenied(context)) {
            CameraPermission.openAppSettings(context)
          } else {
            onRequestCamera()
          }
        },
      )
    }
    // Reads `health.microphoneGranted`, not the locally cached `micGranted`, and stays hidden
    // during standby.
    if (!health.microphoneGranted && !standbyVisible && onboardingCompleted && !menuOpen && previewEmotion == null) {
      // Hinweis, der per Tipp zur Mikrofon-Erlaubnis führt.
      MutedHint(
        text = "Mikrofon aus — tippen zum Erlauben",
        modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
        clickable = true,
        onClick = {
          // Like the camera: once refused for good, only the app's settings can allow it.
          if (PermissionSet.wasRequested(context, Manifest.permission.RECORD_AUDIO) &&
            !MicrophonePermission.shouldShowRationale(context)
          ) {
            MicrophonePermission.openAppSettings(context)
          } else {
            onRequestMicrophone()
          }
        },
      )
    }
  }
}

@Composable
private fun StandbyClock(
  sleeping: Boolean,
  modifier: Modifier = Modifier,
) {
  // Holds epoch milliseconds for the clock and is refreshed by the loop below.
  var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
  // Tick an der Sekundengrenze, damit die Uhr ohne Drift umspringt.
  LaunchedEffect(Unit) {
    while (true) {
      nowMillis = System.currentTimeMillis()
      // Waits until the next full second. For example, at a reading ending in 345 ms the delay is
      // 655 ms, so the next update lands on the boundary.
      delay(1_000L - (nowMillis % 1_000L))
    }
  }
  // Quiet hours are always passed as active for the standby clock.
  val clock =
    ClockModel.at(
      instant = Instant.ofEpochMilli(nowMillis),
      zone = ZoneId.systemDefault(),
      standby = true,
    )
  Column(
    modifier = modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    ClockFace(display = clock, modifier = Modifier.fillMaxSize())
    if (!sleeping) Spacer(Modifier.height(2.dp))
  }
}

@Composable
private fun BlindHint(
  text: String,
  modifier: Modifier = Modifier,
  clickable: Boolean = false,
  onClick: () -> Unit = {},
) {
  // Horizontal padding keeps the centered guidance away from the screen edges, and the text
  // becomes tappable only when `clickable` is true.
  Text(
    text = text,
    modifier = modifier.padding(horizontal = 24.dp).then(if (clickable) Modifier.clickableWithoutRipple(onClick) else Modifier),
    color = WidgetColors.textDim,
    fontSize = 12.sp,
    textAlign = TextAlign.Center,
  )
}

@Composable
private fun MutedHint(
  text: String,
  modifier: Modifier = Modifier,
  clickable: Boolean = false,
  onClick: () -> Unit = {},
) {
  // Same pattern as `BlindHint`, but in the danger color and without centering or extra padding.
  Text(
    text = text,
    modifier = modifier.then(if (clickable) Modifier.clickableWithoutRipple(onClick) else Modifier),
    color = WidgetColors.danger,
    fontSize = 12.sp,
  )
}

@Composable
private fun Modifier.clickableWithoutRipple(onClick: () -> Unit): Modifier {
  // The interaction source is remembered per call site. `indication = null` removes any visual
  // press feedback.
  val source = remember { MutableInteractionSource() }
  return then(Modifier.clickable(interactionSource = source, indication = null, onClick = onClick))
}

@Composable
private fun WindowBrightness(value: Float) {
  // When the context is not a `ComponentActivity`, nothing is changed.
  val activity = LocalContext.current as? ComponentActivity
  LaunchedEffect(activity, value) {
    activity?.window?.let { window ->
      val attributes = window.attributes
      // The window attributes are reassigned only when the stored brightness differs, and the
      // value written is clamped to the range 0.01 to 1.
      if (attributes.screenBrightness != value) {
        attributes.screenBrightness = value.coerceIn(0.01f, 1f)
        window.attributes = attributes
      }
    }
  }
}

/** Minute of day, refreshed every 30s — ample granularity for the quiet window,
 * far too coarse to tick the clock (the clock reads [System.currentTimeMillis]
 * itself once a second). */
@Composable
private fun rememberMinuteOfDay(): Int {
  // Seeded synchronously so the very first frame already has the right minute before the loop
  // runs.
  var minute by remember { mutableIntStateOf(currentMinuteOfDay()) }
  LaunchedEffect(Unit) {
    while (true) {
      minute = currentMinuteOfDay()
      delay(30_000)
    }
  }
  return minute
}

private fun currentMinuteOfDay(): Int {
  val now = ZonedDateTime.now()
  // Gives a value from 0 to 1439 in the system zone. For example, 14:35 gives 14·60+35 = 875.
  return now.hour * 60 + now.minute
}

@Composable
fun CompanionBackground(modifier: Modifier = Modifier) {
  // A plain full-size black box.
  Box(modifier = modifier.fillMaxSize().background(Color.Black))
}

/**
 * Renders the black background for the layout preview.
 */
@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
private fun CompanionBackgroundPreview() {
  CompanionBackground()
}
