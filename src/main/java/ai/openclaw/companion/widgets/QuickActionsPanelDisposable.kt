package ai.openclaw.companion.widgets

import androidx.compose.runtime.DisposableEffectResult

private class QuickActionsPanelDisposable(
    val platform: QuickActionPlatform,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts, releasing the platform.
     */
    override fun dispose() {
        platform.release()
    }
}
