/*
 * Shows the current toast message as small accent-colored text with bottom padding, and gives
 * screen readers the same message behind a fixed prefix.
 */
package ai.openclaw.companion.widgets

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AnimatedVisibilityScope.TodoToastText(toast: MutableState<String?>) {
    // Reading toast.value during composition recomposes this text whenever the message changes,
    // and a null message shows empty text.
    val s = toast.value ?: ""
    val modifier = Modifier
        .padding(bottom = 6.dp)
        .semantics {
            contentDescription = "Hinweis " + (toast.value ?: "")
        }
    Text(
        text = s,
        modifier = modifier,
        color = WidgetColors.accent,
        fontSize = 11.sp,
    )
}
