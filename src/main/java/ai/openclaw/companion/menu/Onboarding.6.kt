package ai.openclaw.companion.menu

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Final onboarding step: asks for the wake word and explains why it may not be heard.
 */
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
        StepTitle(if (heard) "Ich bin bereit." else "Sag: \"Hey $name\"")
        Spacer(Modifier.height(6.dp))
        Text(
            text = when {
                // A heard wake word outranks every listening state, so service problems stop being
                // reported once detection has succeeded.
                heard -> "Stell mich auf deinen Schreibtisch. Den Rest übernehmen wir gemeinsam."
                // Explain why nothing can be heard, depending on the voice service state.
                listening == VoiceListenState.DISABLED ->
                    "Der Sprachdienst ist ausgeschaltet. Aktiviere Wake Word in den " +
                        "Einstellungen, damit ich zuhören kann."
                // Any state not matched here, LISTENING included, falls through to the generic
                // hint in the else branch.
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
            Text(
                text = if (heard) "Erkannt ✓" else listening.label,
                color = when {
                    // Same precedence as the body text: success after detection, dim only while
                    // truly listening, and danger for every other state.
                    heard -> MenuColors.success
                    listening == VoiceListenState.LISTENING -> MenuColors.textDim
                    else -> MenuColors.danger
                },
                fontSize = 13.sp,
            )
            // Always shown, even after detection, so the permission request stays reachable from
            // this step.
            SecondaryButton("Mikrofon testen", actions::requestPermissions)
        }
    }
}

@Composable
private fun StepTitle(text: String) {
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

/**
 * A low-emphasis text button.
 */
@Composable
private fun SecondaryButton(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padding lies inside the tap target and the small
    // label gets a slightly larger hit area.
    Box(Modifier.clickable(onClick = onClick).padding(vertical = 2.dp, horizontal = 4.dp)) {
        Text(text, color = MenuColors.textDim, fontSize = 12.sp)
    }
}
