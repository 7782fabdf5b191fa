package ai.openclaw.companion.menu

import ai.openclaw.companion.state.SettingsRepository

/**
 * Suspends until the repository call returns, so call it from a coroutine.
 */
suspend fun setTodoWidget(repository: SettingsRepository, enabled: Boolean) =
    repository.setTodoWidget(enabled)
