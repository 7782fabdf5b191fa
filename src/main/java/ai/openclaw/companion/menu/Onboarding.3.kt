package ai.openclaw.companion.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
            // The fixed width keeps the field from taking the whole row, so the optional hint
            // stays visible beside it.
            Box(Modifier.width(300.dp)) {
                // The field holds no state of its own. It shows the name passed in, and every edit
                // goes through actions.setName, so the caller must recompose with the new value.
                // The placeholder repeats the name the hint promises.
                SettingTextField(
                    "Wie soll ich heißen?",
                    name,
                    actions::setName,
                    placeholder = "Companion",
                )
            }
            Column {
                Text("Optional", color = MenuColors.textMuted, fontSize = 11.sp)
                // This hint must name the same fallback as the placeholder above.
                Text(
                    "Ohne Eingabe heiße ich \"Companion\".",
                    color = MenuColors.textDim,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
