package ai.openclaw.companion.widgets

/**
 * A single hour of the near-term weather outlook. Pure data plus label formatting so it
 * unit-tests on the JVM.
 */
data class HourlyForecast(
  val hour: Int,
  val temperatureC: Int,
  val rainProbability: Int = 0,
  val code: WeatherCode = WeatherCode.UNKNOWN,
) {
  /** The hour clamped to 0..23 and zero-padded to two digits, e.g. "07". */
  fun hourLabel(): String = hour.coerceIn(0, 23).toString().padStart(2, '0')
}
