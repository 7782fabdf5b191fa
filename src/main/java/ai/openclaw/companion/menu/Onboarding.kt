/*
 * Renders the onboarding screen entirely from its parameters: a header with an optional skip link,
 * a segmented progress bar, the content for the current OnboardingStep, and a bottom row with back
 * and next-or-finish buttons. OnboardingScreen picks the step composable from progress.step and
 * passes each one only the flags it needs. Every user intent leaves through an OnboardingActions
 * callback: skip, back, next, finish, setName, pairWithGateway or requestPermissions. Apart from
 * infinite-transition animation state and the permission effect keyed on permissionEpoch, these
 * composables remember nothing themselves; the helpers at the end draw titles, chips, the progress
 * bar, the pulse and both button styles.
 */
package ai.openclaw.companion.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.role

/**
 * Haupt-Composable. Beinhaltet das Layout (Header/Progress/Content/Actions),
 * den Routing-Dispatch und die Steps. Keine Nav-API, kein Context, kein
 * Store-Zugriff.
 */
@Composable
fun OnboardingScreen(
    progress: OnboardingProgress,
    name: String,
    actions: OnboardingActions,
    modifier: Modifier = Modifier,
    gatewayStatus: String = "Nicht verbunden",
    gatewayConnected: Boolean = false,
    micGranted: Boolean = false,
    cameraGranted: Boolean = false,
    notificationsGranted: Boolean = false,
    testHeard: Boolean = false,
    voiceListening: VoiceListenState = VoiceListenState.LISTENING,
    permissionEpoch: Int = 0,
) {
  // The content Box below gets weight(1f), so it takes all the height left after the 20dp top bar,
  // the 10dp gap, the progress bar and the 44dp action row. This keeps the buttons pinned to the
  // bottom whatever the step draws.
  Column(
    modifier =
      modifier
        .fillMaxSize()
        .background(MenuColors.background)
        .padding(horizontal = 32.dp, vertical = 18.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Top-Bar: Label + Skip-Button rechts
    Row(
      modifier = Modifier.fillMaxWidth().height(20.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      Text(
        "OpenClaw Companion",
        color = MenuColors.textDim,
        fontSize = 11.sp,
        letterSpacing = 1.sp,
      )
      // The weighted spacer absorbs the free width and pushes the skip link to the right edge.
      // When canSkip is false, the row holds only the label.
      Spacer(Modifier.weight(1f))
      if (progress.step.canSkip) {
        Text(
          "Überspringen",
          color = MenuColors.textDim,
          fontSize = 12.sp,
          modifier =
            Modifier
              .clickable(role = Role.Button) { actions.skip() }
              .semantics { contentDescription = "Überspringen" }
              .padding(4.dp),
        )
      }
    }
    Spacer(Modifier.height(10.dp))
    ProgressBar(progress)

    // Content
    Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.CenterStart) {
      // Exactly one step composable is emitted per step value, and each gets only its own inputs;
      // for example, gatewayStatus is ignored outside GATEWAY. Switching steps removes the old
      // step's composables, which cancels its LaunchedEffect and animations.
      when (progress.step) {
        OnboardingStep.SPLASH -> SplashStep()
        OnboardingStep.WELCOME -> WelcomeStep(name = name, actions = actions)
        OnboardingStep.GATEWAY -> GatewayStep(status = gatewayStatus, connected = gatewayConnected, actions = actions)
        OnboardingStep.PERMISSIONS ->
          PermissionsStep(
            micGranted = micGranted,
            cameraGranted = cameraGranted,
            notificationsGranted = notificationsGranted,
            permissionEpoch = permissionEpoch,
            actions = actions,
          )
        OnboardingStep.TEST ->
          TestStep(name = name, heard = testHeard, listening = voiceListening, actions = actions)
      }
    }

    // Actions
    Row(
      modifier = Modifier.fillMaxWidth().height(44.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // The back button and its 12dp gap are emitted together. When canGoBack is false, the
      // weighted spacer still keeps the primary button flush right.
      if (progress.canGoBack) {
        SecondaryButton(text = "Zurück", onClick = { actions.back() })
        Spacer(Modifier.width(12.dp))
      }
      Spacer(Modifier.weight(1f))
      // isLast is read for both the label and the click handler from the same progress value, so
      // "Fertig" is paired with finish and "Weiter" with next.
      PrimaryButton(
        text = if (progress.step.isLast) "Fertig" else "Weiter",
        onClick = {
          if (progress.step.isLast) actions.finish() else actions.next()
        },
      )
    }
  }
}

/**
 * The face sits on the left and the greeting on the right. The step has no buttons of its own, so
 * only the bottom action row moves on from here.
 */
@Composable
private fun SplashStep() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        WakingFace()
        Spacer(Modifier.width(32.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Hallo!", color = MenuColors.text, fontSize = 40.sp, fontWeight = FontWeight.Light)
            Spacer(Modifier.height(6.dp))
            Text("Ich bin gerade aufgewacht.", color = MenuColors.textDim, fontSize = 16.sp)
        }
    }
}

/** Pulsierendes Augen-Gesicht, das allmählich "aufwacht". */
@Composable
private fun WakingFace() {
    val t = rememberInfiniteTransition(label = "wake")
    // glow runs linearly from 0.35 to 1 in 2600ms and then back, so one full breath takes 5.2
    // seconds.
    val glow by t.animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Reverse),
        label = "glow",
    )
    Canvas(Modifier.size(140.dp)) {
        // r is half the smaller canvas side; on the 140dp canvas r is 70dp. All other geometry is
        // a fraction of r, so the face keeps its proportions if the size changes.
        val r = size.minDimension / 2f
        // Glow
        drawCircle(MenuColors.accent.copy(alpha = 0.1f * glow), radius = r, center = center)
        drawCircle(MenuColors.accent.copy(alpha = 0.45f), radius = r * 0.92f, center = center, style = Stroke(width = r * 0.02f))
        // Augen (geschlossen: Bögen)
        val eyeY = center.y
        // The eyes are mirrored at ±0.34r (±23.8dp). Subtracting 0.2r, half the 0.4r box width,
        // centres each arc's box on its eye, with the top 0.22r above the centre. With angles
        // clockwise from three o'clock and y pointing down, the 200° to 340° sweep traces the
        // upper part of the ellipse, a closed-eye bow.
        for (dx in listOf(-0.34f, 0.34f)) {
            drawArc(
                color = MenuColors.text, startAngle = 200f, sweepAngle = 140f, useCenter = false,
                topLeft = Offset(center.x + r * dx - r * 0.2f, eyeY - r * 0.22f),
                size = Size(r * 0.4f, r * 0.32f),
                style = Stroke(width = r * 0.05f, cap = StrokeCap.Round),
            )
        }
        // Zufriedenes Lächeln
        drawArc(
            color = MenuColors.text, startAngle = 20f, sweepAngle = 140f, useCenter = false,
            topLeft = Offset(center.x - r * 0.26f, eyeY + r * 0.02f),
            size = Size(r * 0.52f, r * 0.34f),
            style = Stroke(width = r * 0.05f, cap = StrokeCap.Round),
        )
    }
}

// First onboarding step: introduction and an optional name for the companion.
@Composable
private fun WelcomeStep(name: String, actions: OnboardingActions) {
    Column(Modifier.fillMaxWidth()) {
        StepTitle("Ich bin dein OpenClaw Companion.")
        Spacer(Modifier.height(6.dp))
        Text(
            "Ich lebe auf diesem Gerät, sehe dich mit der Frontkamera und spreche mit dir über deine OpenClaw-Gateway.",
            color = MenuColors.textDim,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(22.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The field is fixed at 300dp wide and receives the caller's name together with
            // actions.setName as its callback, so no name state is kept here. The "Companion"
            // fallback described beside it is not applied in this composable.
            Box(Modifier.width(300.dp)) {
                SettingTextField(
                    "Wie soll ich heißen?",
                    name,
                    actions::setName,
                    hint = "Companion",
                )
            }
            Column {
                Text("Optional", color = MenuColors.textMuted, fontSize = 11.sp)
                Text(
                    "Ohne Eingabe heiße ich \"Companion\".",
                    color = MenuColors.textDim,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

// --- Gateway pairing ---

@Composable
private fun GatewayStep(
  status: String,
  connected: Boolean,
  actions: OnboardingActions,
) {
  // connected drives three things at once: the dot colour, the status text colour and the button
  // label. The status string itself is shown exactly as passed in.
  Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    StepTitle("Lass uns deine Gateway verbinden.")
    Spacer(Modifier.height(6.dp))
    Text(
      "Öffne OpenClaw → Einstellungen → Geräte → Gerät koppeln und scans den QR-Code, oder gib die Setup-Kennung ein.",
      color = MenuColors.textDim,
      fontSize = 15.sp,
      lineHeight = 21.sp,
    )
    Spacer(Modifier.height(20.dp))

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
      // QR placeholder frame
      Box(
        modifier = Modifier.size(120.dp).border(1.dp, MenuColors.outline, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
      ) {
        Text("QR", color = MenuColors.textMuted, fontSize = 22.sp, letterSpacing = 2.sp)
      }
      Spacer(Modifier.width(20.dp))
      Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Box(modifier = Modifier.size(8.dp).background(if (connected) MenuColors.success else MenuColors.textMuted, CircleShape))
          Spacer(Modifier.width(8.dp))
          Text(status, color = if (connected) MenuColors.success else MenuColors.textDim, fontSize = 13.sp)
        }
        Spacer(Modifier.height(10.dp))
        // Both labels call pairWithGateway; only the wording differs between the connected and
        // unconnected cases.
        SecondaryButton(if (connected) "Erneut koppeln" else "QR scannen / verbinden", actions::pairWithGateway)
      }
    }
  }
}

// Permissions step of the onboarding flow: explanatory text, one chip per permission
// and a button that asks for the permissions.
@Composable
private fun PermissionsStep(
    micGranted: Boolean,
    cameraGranted: Boolean,
    notificationsGranted: Boolean,
    permissionEpoch: Int,
    actions: OnboardingActions,
) {
    // The effect starts when this step enters composition and restarts only when permissionEpoch
    // changes. A change to the granted flags alone does not restart it, and it checks the flags
    // captured when it launched. Once permissionEpoch is non-zero, reruns do nothing, so later
    // requests come only from the button. If all three permissions are granted, nothing is
    // requested.
    LaunchedEffect(permissionEpoch) {
        // While permissionEpoch is still 0, ask for any missing permission without waiting
        // for the button.
        if (permissionEpoch == 0 && (!micGranted || !cameraGranted || !notificationsGranted)) {
            actions.requestPermissions()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StepTitle("Darf ich dich hören und sehen?")
        Spacer(Modifier.height(6.dp))
        Text(
            "Mikrofon fürs Zuhören, Kamera fürs Gesicht und Blicke, Benachrichtigungen für den Dauerbetrieb. Alles bleibt auf dem Gerät, bis du etwas an OpenClaw schickst.",
            color = MenuColors.textDim,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(18.dp))
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // The chips are drawn in a fixed order, and each reflects only its own flag. They
            // redraw when the caller passes new flags.
            PermissionChip("Mikrofon", micGranted)
            PermissionChip("Kamera", cameraGranted)
            PermissionChip("Benachrichtigungen", notificationsGranted)
        }
        Spacer(Modifier.height(18.dp))
        // The button calls requestPermissions whatever the current flags are, unlike the automatic
        // request above, which needs epoch 0 and a missing permission.
        SecondaryButton("Berechtigungen erteilen", onClick = actions::requestPermissions)
    }
}

@Composable
private fun TestStep(
    name: String,
    heard: Boolean,
    listening: VoiceListenState,
    actions: OnboardingActions,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title interpolates the given name as is until heard becomes true, then switches to
        // the ready message.
        StepTitle(if (heard) "Ich bin bereit." else "Sag: \"Hey $name\"")
        Spacer(Modifier.height(6.dp))
        Text(
            text = when {
                // heard is checked first, so once the wake word is heard the voice state no longer
                // changes the text. The else branch covers LISTENING and any other state not named
                // here.
                heard -> "Stell mich auf deinen Schreibtisch. Den Rest übernehmen wir gemeinsam."
                // Explain why nothing can be heard, depending on the voice service state.
                listening == VoiceListenState.DISABLED ->
                    "Der Sprachdienst ist ausgeschaltet. Aktiviere Wake Word in den " +
                        "Einstellungen, damit ich zuhören kann."
                listening == VoiceListenState.NOT_RUNNING ->
                    "Der Sprachdienst läuft nicht — ich kann gerade nicht zuhören. " +
                        "Prüfe das Mikrofon und starte die App neu."
                listening == VoiceListenState.CAPTURE_UNAVAILABLE ->
                    "Der Sprachdienst läuft, aber das Mikrofon liefert kein Signal. " +
                        "Das ist im Emulator normal; auf dem Gerät prüfe die Mikrofon-Berechtigung."
                else ->
                    "Sprich mich an — das Mikrofon lauscht auf das Wake-Word. " +
                        "Wenn nichts passiert, kannst du das im Menü unter Einstellungen prüfen."
            },
            color = MenuColors.textDim,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Animate only while the microphone path is genuinely live.
            ListeningPulse(active = !heard && listening == VoiceListenState.LISTENING)
            // The label and its colour follow the same priority: heard gives "Erkannt ✓" in the
            // success colour. Otherwise listening.label is shown, dim for LISTENING and in the
            // danger colour for any other state; for example, DISABLED shows its label in
            // red-toned danger while the pulse stays static.
            Text(
                text = if (heard) "Erkannt ✓" else listening.label,
                color = when {
                    heard -> MenuColors.success
                    listening == VoiceListenState.LISTENING -> MenuColors.textDim
                    else -> MenuColors.danger
                },
                fontSize = 13.sp,
            )
            // This button calls requestPermissions, the same action the permissions step uses.
            SecondaryButton("Mikrofon testen", actions::requestPermissions)
        }
    }
}

@Composable
private fun StepTitle(text: String) {
    // This is the shared 28sp light heading used by the welcome, gateway, permissions and test
    // steps. The splash step uses its own 40sp text instead.
    Text(
        text = text,
        color = MenuColors.text,
        fontSize = 28.sp,
        fontWeight = FontWeight.Light,
    )
}

// ---------------------------------------------------------------------------
// Shared bits
// ---------------------------------------------------------------------------

// Draws a labelled chip with a check mark when the permission is granted.
@Composable
private fun PermissionChip(label: String, granted: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A granted chip gets a faint success fill at 0.22 alpha, a success border and the glyph.
        // Otherwise it gets a pressed-surface fill with an outline border and no glyph, and the
        // label below turns dimmer.
        Box(
            modifier = Modifier
                .size(15.dp)
                .background(
                    if (granted) MenuColors.success.copy(alpha = 0.22f) else MenuColors.surfacePressed,
                    CircleShape
                )
                .border(
                    1.dp,
                    if (granted) MenuColors.success else MenuColors.outline,
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (granted) {
                Text("\u2713", color = MenuColors.success, fontSize = 9.sp)
            }
        }
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = if (granted) MenuColors.text else MenuColors.textDim,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun ProgressBar(progress: OnboardingProgress) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // There is one segment per OnboardingStep entry, compared by its entries index with
            // progress.index. For example, with index 2, segments 0 and 1 are accent and 18dp
            // wide, segment 2 is accent and 34dp wide, and the rest are outline and 18dp. The done
            // check includes the active segment.
            OnboardingStep.entries.forEachIndexed { index, _ ->
                val active = index == progress.index
                val done = index <= progress.index
                val width = if (active) 34.dp else 18.dp
                val color = if (done) MenuColors.accent else MenuColors.outline
                Box(
                    Modifier
                        .height(3.dp)
                        .width(width)
                        .background(color, RoundedCornerShape(2.dp)),
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        // The counter and title come from step.position, OnboardingStep.TOTAL and step.title, not
        // from the index used for the segments.
        Text(
            "${progress.step.position}/${OnboardingStep.TOTAL}",
            color = MenuColors.textMuted,
            fontSize = 11.sp,
        )
        Spacer(Modifier.width(10.dp))
        Text(progress.step.title, color = MenuColors.textDim, fontSize = 11.sp)
    }
}

@Composable
private fun ListeningPulse(active: Boolean) {
    // When inactive, a static 16dp dot in the success colour is drawn. The function returns before
    // the infinite transition is created, so no endless animation runs.
    if (!active) {
        Box(
            Modifier
                .size(16.dp)
                .background(MenuColors.success, CircleShape),
        )
        return
    }
    val transition = rememberInfiniteTransition(label = "listen")
    // scale moves from 0.6 to 1 in 1100ms and back. The alpha 0.25 + scale * 0.45 therefore ranges
    // from 0.52 to 0.70, while the radius stays at half the 16dp canvas, so only the opacity
    // pulses.
    val scale by transition.animateFloat(
        initialValue = 0.6f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 1100, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        label = "pulse",
    )
    Canvas(Modifier.size(16.dp)) {
        drawCircle(
            color = MenuColors.accent.copy(alpha = 0.25f + scale * 0.45f),
            radius = size.minDimension / 2,
        )
    }
}

// Button composables: a fixed-height, rounded, clickable button whose label
// is also exposed to accessibility.

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit) {
    // The button is filled with accent and its label uses the background colour for contrast.
    // clickable sits before padding, so the whole 38dp box, padding included, responds to taps.
    Box(
        modifier = Modifier
            .height(38.dp)
            .background(MenuColors.accent, RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = text }
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = MenuColors.background, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun SecondaryButton(text: String, onClick: () -> Unit) {
    // This matches PrimaryButton's 38dp height and 10dp corners so both sit level in the action
    // row. It uses an outline border instead of a fill and the normal text colour.
    Box(
        modifier = Modifier
            .height(38.dp)
            .border(1.dp, MenuColors.outline, RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = text; role = Role.Button }
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = MenuColors.text, fontSize = 14.sp)
    }
}
