package ai.openclaw.companion.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Button composables: a fixed-height, rounded, clickable button whose label
// is also exposed to accessibility.

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit) {
    // Padding comes after background and clickable, so the 22dp side inset is still painted with
    // the accent fill and still responds to taps.
    Box(
        modifier = Modifier
            .height(38.dp)
            .background(MenuColors.accent, RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = text }
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label uses the menu background color so it contrasts with the accent fill behind it.
        Text(text, color = MenuColors.background, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun SecondaryButton(text: String, onClick: () -> Unit) {
    // Outline-only variant. The modifier order matches PrimaryButton, so the border and tap area
    // also include the 18dp side inset.
    Box(
        modifier = Modifier
            .height(38.dp)
            .border(1.dp, MenuColors.outline, RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = text; role = Role.Button }
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With no fill behind it, the label keeps the normal text color and regular weight.
        Text(text, color = MenuColors.text, fontSize = 14.sp)
    }
}
