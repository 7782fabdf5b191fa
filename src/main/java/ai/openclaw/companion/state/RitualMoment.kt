/*
 * Pairs a ritual with the speech line announced when it fires.
 */
package ai.openclaw.companion.state

data class RitualMoment(val ritual: Ritual, val speech: String)
