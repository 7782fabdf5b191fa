package ai.openclaw.companion

import ai.openclaw.companion.voice.UtteranceCapture

/**
 * Null for any result other than Heard.
 */
private fun UtteranceCapture.Result.textOrNull(): String? = (this as? UtteranceCapture.Result.Heard)?.text
