/*
 * Adapts a QrScanner to a Compose disposable effect, stopping it on disposal.
 */
package ai.openclaw.companion.network

import androidx.compose.runtime.DisposableEffectResult

private class ScannerDisposable(private val scanner: QrScanner) : DisposableEffectResult {
  override fun dispose() {
    scanner.stop()
  }
}
