package ai.openclaw.companion.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- Gateway pairing ---

@Composable
private fun GatewayStep(
  status: String,
  connected: Boolean,
  actions: OnboardingActions,
) {
  // The status string is shown as given, and the connected flag alone decides the colours, so the
  // two can disagree.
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
        // Only the letters "QR" are drawn here; no code is rendered in this frame.
        Text("QR", color = MenuColors.textMuted, fontSize = 22.sp, letterSpacing = 2.sp)
      }
      Spacer(Modifier.width(20.dp))
      Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The dot and the status text below both take their colour from connected, not from the
          // status string, so keep the two conditions in step.
          Box(modifier = Modifier.size(8.dp).background(if (connected) MenuColors.success else MenuColors.textMuted, CircleShape))
          Spacer(Modifier.width(8.dp))
          Text(status, color = if (connected) MenuColors.success else MenuColors.textDim, fontSize = 13.sp)
        }
        Spacer(Modifier.height(10.dp))
        // Both labels call the same actions::pairWithGateway, so first pairing and re-pairing
        // share one entry point; only the text changes with connected.
        SecondaryButton(if (connected) "Erneut koppeln" else "QR scannen / verbinden", actions::pairWithGateway)
      }
    }
  }
}
