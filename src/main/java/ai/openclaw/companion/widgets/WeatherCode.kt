package ai.openclaw.companion.widgets

/** Vereinfachte Wetterkategorie für gezielte Darstellung. */
enum class WeatherCode {
    SUNNY,
    PARTLY_CLOUDY,
    CLOUDY,
    FOG,
    RAIN,
    SNOW,
    THUNDER,
    UNKNOWN;

    companion object {
        /**
         * Klassifiziert primär über den Icon-Code und — falls keiner vorliegt
         * oder er unbekannt ist — über den Freitext [condition]. Regen wird
         * vor Nebel und Bewölkung geprüft.
         */
        fun from(condition: String?, iconCode: Int? = null): WeatherCode {
            // A mapped icon code wins over the text, e.g. 500 gives RAIN even for "sonnig";
            // unmapped codes such as 900 fall through to the text.
            iconCode?.let { fromIconCode(it) }?.let { return it }
            val text = condition.orEmpty().lowercase()
            return when {
                text.isBlank() -> UNKNOWN
                // Substring matches are checked in order and the first hit wins: "schneeregen"
                // gives SNOW, not RAIN.
                listOf("thunder", "gewitter", "sturm", "storm").any { it in text } -> THUNDER
                listOf("snow", "schnee", "graupel", "frost").any { it in text } -> SNOW
                listOf(
                    "rain", "regen", "schauer", "drizzle", "niesel", "tropfen",
                ).any { it in text } -> RAIN
                listOf("fog", "nebel", "dunst", "haze", "mist").any { it in text } -> FOG
                // Checked before PARTLY_CLOUDY, so "teils sonnig" gives SUNNY.
                listOf("sun", "sonn", "klar", "clear", "heiter").any { it in text } -> SUNNY
                // Must precede CLOUDY because "leicht bewölkt" also contains "bewölkt".
                listOf("partly", "teils", "leicht bewölkt", "wolkig").any { it in text } -> PARTLY_CLOUDY
                listOf("cloud", "wolk", "bedeckt", "overcast", "bewölkt").any { it in text } -> CLOUDY
                else -> UNKNOWN
            }
        }

        fun fromIconCode(code: Int): WeatherCode? = when (code) {
            in 200..232 -> THUNDER        // Thunderstorm
            in 300..321 -> RAIN           // Drizzle
            in 500..531 -> RAIN           // Rain
            in 600..622 -> SNOW           // Snow
            in 701..781 -> FOG            // Atmosphere: Mist/Smoke/Haze/Dust/Fog/…
            // Only exactly 800 counts as clear.
            800 -> SUNNY                  // clear sky
            in 801..802 -> PARTLY_CLOUDY  // few / scattered clouds
            in 803..804 -> CLOUDY         // broken / overcast clouds
            else -> null
        }
    }
}
