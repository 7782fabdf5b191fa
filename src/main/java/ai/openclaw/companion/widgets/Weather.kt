package ai.openclaw.companion.widgets

/**
 * Current weather as [WeatherParser] reads it from the gateway: now, the day's range, the rain
 * chance and the hours ahead.
 */
data class Weather(
  val location: String,
  val temperatureC: Int,
  val condition: String,
  val code: WeatherCode,
  val hourly: List<HourlyForecast>,
  val minTempC: Int,
  val maxTempC: Int,
  val rainProbability: Int,
  val unit: String = "°C",
  /** When the reading was fetched. */
  val nowMs: Long = 0L,
) {
  val fetchedAtMs: Long get() = nowMs
  val minC: Int get() = minTempC
  val maxC: Int get() = maxTempC

  /** The hours that the widget's curve and the rain hints look at. */
  val next12h: List<HourlyForecast> get() = hourly.take(12)

  /** Temperature axis of the curve: the day's range, widened to every hour shown. */
  val curveRange: IntRange
    get() = minOf(minTempC, next12h.minOfOrNull { it.temperatureC } ?: minTempC)..
      maxOf(maxTempC, next12h.maxOfOrNull { it.temperatureC } ?: maxTempC)
}
