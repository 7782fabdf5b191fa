/*
 * Suspending wrapper that only calls repository.reset, without reading any panel state.
 */
package ai.openclaw.companion.widgets

internal suspend fun resetLaunch(repository: QuickActionsRepository) {
    repository.reset()
}
