/*
 * Maps each WeatherCode to a German display label and formats a Weather's current temperature and
 * daily high, low and rain chance into display strings.
 */
package ai.openclaw.companion.widgets

/**
 * The when has no else branch, so adding a WeatherCode constant stops compilation until it gets a
 * label here.
 */
fun WeatherCode.defaultLabel(): String = when (this) {
    WeatherCode.SUNNY -> "Sonnig"
    WeatherCode.PARTLY_CLOUDY -> "Leicht bewölkt"
    WeatherCode.CLOUDY -> "Bedeckt"
    WeatherCode.FOG -> "Nebel"
    WeatherCode.RAIN -> "Regen"
    WeatherCode.SNOW -> "Schnee"
    WeatherCode.THUNDER -> "Gewitter"
    WeatherCode.UNKNOWN -> "Wetter"
}

/** Formatiert die aktuelle Temperatur samt Einheit (z.B. "13°"). */
fun Weather.formatTemperature(): String = "$temperatureC$unit"

/** Formatiert die Tages-Übersicht (z.B. "↑16°  ↓9°  ·  36 % Regen"). */
fun Weather.dayOverview(): String =
    "↑$maxC°  ↓$minC°  ·  $rainProbability % Regen"
