package ai.openclaw.companion.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // Keyed only on permissionEpoch, so a change in the grant flags alone never restarts this
    // effect; it reads the flags as they were when it launched. Once the epoch is nonzero, the
    // automatic request stops.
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
            // Chip order follows the text above: microphone, camera, notifications.
            PermissionChip("Mikrofon", micGranted)
            PermissionChip("Kamera", cameraGranted)
            PermissionChip("Benachrichtigungen", notificationsGranted)
        }
        Spacer(Modifier.height(18.dp))
        // The button requests at any epoch, even when all three permissions are already granted.
        SecondaryButton("Berechtigungen erteilen", onClick = actions::requestPermissions)
    }
}
