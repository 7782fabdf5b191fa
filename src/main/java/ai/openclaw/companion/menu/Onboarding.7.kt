package ai.openclaw.companion.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a labelled chip with a check mark when the permission is granted.
@Composable
private fun PermissionChip(label: String, granted: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When granted, the fill and the border both use the success colour, with the fill at 22%
        // alpha so the mark drawn on it stays visible.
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
            // An ungranted chip keeps the empty 15.dp circle, so labels line up whether or not a
            // mark is shown.
            if (granted) {
                Text("\u2713", color = MenuColors.success, fontSize = 9.sp)
            }
        }
        Spacer(Modifier.width(6.dp))
        // The label dims when not granted, matching the outlined, unfilled circle.
        Text(
            label,
            color = if (granted) MenuColors.text else MenuColors.textDim,
            fontSize = 13.sp,
        )
    }
}
