/*
 * Carries a near-term rain probability, optional hours until rain, and a description.
 */
package ai.openclaw.companion.state

data class WeatherHintData(
  val rainProbabilitySoon: Int,
  val rainInHours: Int?,
  val description: String,
)
