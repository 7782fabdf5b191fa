package ai.openclaw.companion.widgets

/**
 * The platform boundary behind `QuickActionsLogic`: OS access for the quick actions
 * lives behind this interface so the pure helpers stay JVM-testable.
 */
interface QuickActionPlatform {
  /** Performs `action`; `onScreenshot` is the screenshot trigger. Returns a short result label. */
  fun perform(action: QuickAction, onScreenshot: () -> Unit, appointment: Appointment?): String

  /** Current state of `action`. */
  fun state(action: QuickAction, appointment: Appointment?): QuickActionState

  /** Refreshes the state of `action`; no-op by default. */
  fun refresh(action: QuickAction) {}

  /** Releases held resources; no-op by default. */
  fun release() {}
}
