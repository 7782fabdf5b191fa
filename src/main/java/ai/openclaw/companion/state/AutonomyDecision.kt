package ai.openclaw.companion.state

/**
 * Ergebnis eines Entscheidungs-Durchgangs.
 *
 * [hint] ist der Hinweis, der jetzt gesprochen werden darf — oder `null`.
 * [reason] ist eine kurze Begründung der Entscheidung.
 */
data class AutonomyDecision(val hint: Hint?, val reason: String = "")
