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
  // Background comes before padding, so the color fills the whole screen, padding included.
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
      // The weighted spacer pushes the skip link to the right edge.
      Spacer(Modifier.weight(1f))
      if (progress.step.canSkip) {
        // Padding comes after clickable, so the 4dp around the text is part of the tap area.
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
      // Only the active step's composable is shown; the status and permission values for the other
      // steps are received but unused.
      when (progress.step) {
        OnboardingStep.SPLASH -> SplashStep()
        OnboardingStep.WELCOME -> WelcomeStep(name = name, actions = actions)
        OnboardingStep.GATEWAY -> GatewayStep(status = gatewayStatus, connected = gatewayConnected, actions = actions)
        // permissionEpoch is passed through unchanged; PermissionsStep decides what a change
        // means.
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
      // The back button and its 12dp gap appear only when canGoBack; otherwise the weighted spacer
      // still keeps the primary button on the right.
      if (progress.canGoBack) {
        SecondaryButton(text = "Zurück", onClick = { actions.back() })
        Spacer(Modifier.width(12.dp))
      }
      Spacer(Modifier.weight(1f))
      // The button label and its action both key off isLast, so the last step shows "Fertig" and
      // calls finish() instead of next(); change both together.
      PrimaryButton(
        text = if (progress.step.isLast) "Fertig" else "Weiter",
        onClick = {
          if (progress.step.isLast) actions.finish() else actions.next()
        },
      )
    }
  }
}
