/*
 * Suspends while passing the chosen VoiceType to the repository's setVoice and returns its result.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository
import ai.openclaw.companion.state.VoiceType

suspend fun setVoice(repository: SettingsRepository, type: VoiceType) = repository.setVoice(type)
