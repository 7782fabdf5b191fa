package ai.openclaw.companion.widgets

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

/**
 * Turns a weather reply into a [Weather].
 *
 * The reply can be a JSON object or plain German prose. The top-level entry point [parseText]
 * handles both: it tries JSON first and falls back to extracting the numbers from the German
 * sentence. [parse] handles JSON objects only.
 *
 * The accepted object-shape aliases:
 *  - weather block : payload.weather | .data | .current, else the payload itself
 *  - temperature   : .temperatureC | .temperature | .temp | .tempC | .temperature_c, else the same
 *                    keys inside .current | .now
 *  - min / max     : .minC | .min | .tempMin | .temperatureMin and .maxC | .max | .tempMax |
 *                    .temperatureMax (falls back to the hourly min/max)
 *  - condition     : .condition | .description | .text | .summary | .weatherText (free text for the
 *                    label AND a code heuristic)
 *  - rain chance   : .rainProbability | .precipitationProbability | .pop | .rainChance | .rain (0-100)
 *  - location      : .location | .place | .city | .name, else top-level .location | .place | .city
 *  - hourly        : .hourly | .next12h | (.forecast | .hours).hourly — each item has
 *                    hour/hourOfDay/h (or time/hourLabel), temperatureC/temperature/temp/tempC and
 *                    rainProbability/pop/rainChance/rain
 *
 * Missing fields fall back: a blank condition → the default label of the [WeatherCode], min/max →
 * the hourly series or the current temperature, rain probability → the max rain chance of the
 * first 12 hours, everything else → a safe default.
 * Only a payload with no recoverable temperature at all is a [Result.Failed].
 */
object WeatherParser {

    sealed interface Result {
        data class Ok(val weather: Weather) : Result
        data class Failed(val reason: String) : Result
    }

    /**
     * "Wie ist das Wetter in <ort>?" — default Bozen. [location] is trimmed; null or blank falls
     * back to the default.
     */
    fun prompt(location: String?): String {
        // The value is trimmed first, so whitespace-only input also falls back to "Bozen".
        val loc = location?.trim().takeUnless { it.isNullOrBlank() } ?: "Bozen"
        return "Wie ist das Wetter in $loc? Antworte nur mit Temperatur, Zustand und Regenwahrscheinlichkeit."
    }

    /**
     * Parse a reply text. A JSON object is handled by [parse]; anything else is read as the
     * agent's German prose.
     */
    fun parseText(text: String?, nowMs: Long = 0L): Result {
        if (text.isNullOrBlank()) return Result.Failed("Leere Antwort")
        // A parse error becomes null, so malformed or non-object JSON falls through to prose
        // parsing.
        val asJson = runCatching { JsonParser.parseString(text) }.getOrNull()
        val root = asJson?.takeIf { it.isJsonObject }?.asJsonObject
        if (root != null) return parse(root, nowMs)
        return parseProse(text, nowMs)
    }

    // German prose patterns, applied to the markdown-stripped, whitespace-collapsed reply.
    private val PROSE_TEMP = Regex(
        // "21°C" / "21 °C" / "21 Grad" / "21 grad" / "21 Celsius", incl. 21,5
        // A minus right after a digit is a range's hyphen ("18-22 °C"), not a sign.
        """(?<!\d)(-?\d{1,2}(?:[.,]\d)?)\s*(?:°\s*C|°C|°|grad\b|celsius)""",
        RegexOption.IGNORE_CASE,
    )

    // Conditions in German, first match wins: "leicht bewölkt" before "bewölkt".
    private val PROSE_CONDITIONS = listOf(
        "gewitter" to "Gewitter",
        "schnee" to "Schnee", "schneefall" to "Schnee",
        "regen" to "Regen", "regnet" to "Regen", "schauer" to "Regen", "niesel" to "Regen",
        "nebel" to "Nebel", "dunst" to "Nebel",
        "sonnig" to "Sonnig", "sonne" to "Sonnig", "klar" to "Sonnig", "heiter" to "Sonnig",
        "leicht bewölkt" to "Leicht bewölkt", "wolkig" to "Leicht bewölkt", "teils bewölkt" to "Leicht bewölkt",
        "bewölkt" to "Bewölkt", "bedeckt" to "Bedeckt",
    )

    // Rain chance: "9 %", "40%", "60% Regenwahrscheinlichkeit", "regenwahrscheinlichkeit 30 %".
    private val PROSE_RAIN = Regex(
        """(\d{1,3})\s*%|%\s*(?:regen|niederschlag)|(?:regenwahrscheinlichkeit|niederschlag)[^.\n]{0,12}?(\d{1,3})\s*%""",
        RegexOption.IGNORE_CASE,
    )

    // City: "in Bozen", "Wetter in Bozen-Süd" — case-aware so "in bezug" doesn't match.
    private val PROSE_PLACE = Regex("""(?:\bin|\bIn)\s+([A-ZÄÖÜ][\p{L}\-]+(?:\s+[A-ZÄÖÜ][\p{L}\-]+)?)""")
    private val NOT_A_PLACE = setOf("Der", "Die", "Das", "Dem", "Den", "Es", "Heute", "Morgen", "Moment", "Ordnung", "Kurz", "Etwa")

    // Explicit min/max wording, if the agent gives a range.
    private val PROSE_MIN = Regex("""(?:min(?:imum)?|tiefst)[^\d\-]{0,12}(-?\d{1,2})""", RegexOption.IGNORE_CASE)
    private val PROSE_MAX = Regex("""(?:max(?:imum)?|höchst)[^\d\-]{0,12}(-?\d{1,2})""", RegexOption.IGNORE_CASE)

    fun parseProse(text: String?, nowMs: Long = 0L): Result {
        if (text.isNullOrBlank()) return Result.Failed("Leere Antwort")
        val clean = stripMarkdown(text)

        // Only the first temperature in the text counts. "21,5 Grad" becomes 21.5 and rounds to
        // 22.
        val temp = PROSE_TEMP.find(clean)?.groupValues?.get(1)
            ?.replace(',', '.')?.toDoubleOrNull()?.let { Math.round(it).toInt() }
            ?: return Result.Failed("Keine Temperatur in der Antwort")

        // Matching is by substring in list order, not by position in the text. An earlier needle
        // wins even if a later one appears first in the reply.
        val condition = PROSE_CONDITIONS.firstOrNull { (needle, _) -> ConditionsText.of(clean).contains(needle) }?.second ?: ""
        val code = WeatherCode.from(condition)
        // The number sits in group 1 ("40 %") or, after the rain wording, in group 2.
        val explicitRain = PROSE_RAIN.find(clean)?.groupValues
            ?.let { groups -> groups.getOrNull(1)?.ifEmpty { groups.getOrNull(2) } }
            ?.toIntOrNull()
        // An explicit percentage is clamped to 0..100. Without one, rain or thunder implies 60 and
        // any other condition 0.
        val rain = explicitRain?.coerceIn(0, 100) ?: if (code == WeatherCode.RAIN || code == WeatherCode.THUNDER) 60 else 0

        val place = PROSE_PLACE.find(clean)?.groupValues?.getOrNull(1)?.trim()
        // Capitalised words after "in" that are listed in NOT_A_PLACE give an empty location
        // instead.
        val location = place?.takeUnless { p -> NOT_A_PLACE.any { it.equals(p, ignoreCase = true) } }.orEmpty()

        val min = PROSE_MIN.find(clean)?.groupValues?.getOrNull(1)?.toIntOrNull()
        val max = PROSE_MAX.find(clean)?.groupValues?.getOrNull(1)?.toIntOrNull()

        return Result.Ok(
            Weather(
                location = location,
                temperatureC = temp,
                condition = condition.ifBlank { code.defaultLabel() },
                code = code,
                hourly = emptyList(),
                minTempC = min ?: temp,
                maxTempC = max ?: temp,
                rainProbability = rain,
                nowMs = nowMs,
            ),
        )
    }

    /** The lowercased reply with its rain-chance clauses removed, so their words don't count as a condition. */
    private object ConditionsText {
        private val RAIN_CLAUSE = Regex(
            """(?:regen|niederschlags?)?wahrscheinlichkeit\s*:?\s*\d{1,3}\s*%?|\d{1,3}\s*%\s*(?:regen|niederschlag)?""",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Lowercasing with Locale.ROOT keeps matching independent of the device language. Removing
         * rain clauses stops "regen" in "Regenwahrscheinlichkeit" from counting as rain.
         */
        fun of(text: String) = RAIN_CLAUSE.replace(text.lowercase(Locale.ROOT), " ")
    }

    /** Remove markdown emphasis/headers and collapse whitespace ("Bozen:  21°C" style noise). */
    private fun stripMarkdown(text: String): String =
        text.replace(Regex("[*_`#]"), " ").replace(Regex("\\s+"), " ").trim()

    fun parse(payload: JsonObject?, nowMs: Long = 0L): Result {
        if (payload == null) return Result.Failed("Leere Antwort")

        // The weather block is either the payload itself or nested one level (weather/data/current).
        val weather = obj(payload, "weather", "data", "current") ?: payload

        val temperature = num(weather, "temperatureC", "temperature", "temp", "tempC", "temperature_c")
            ?: num(obj(weather, "current", "now"), "temperatureC", "temperature", "temp")
            ?: return Result.Failed("Keine Temperatur in der Antwort")

        val hourly = parseHourly(weather)
        // Explicit min comes first, then the hourly minimum, then the current temperature. Max
        // follows the same order, so neither is ever null.
        val min = num(weather, "minC", "min", "tempMin", "temperatureMin") ?: hourly.minOfOrNull { it.temperatureC } ?: temperature
        val max = num(weather, "maxC", "max", "tempMax", "temperatureMax") ?: hourly.maxOfOrNull { it.temperatureC } ?: temperature

        val conditionText = str(weather, "condition", "description", "text", "summary", "weatherText")
            ?: str(obj(weather, "current", "now"), "condition", "description")
            ?: ""
        val iconCode = num(weather, "iconCode", "weatherCode", "code", "id")
        val code = WeatherCode.from(conditionText, iconCode)

        val rain = num(weather, "rainProbability", "precipitationProbability", "pop", "rainChance", "rain")
            ?: hourly.take(12).maxOfOrNull { it.rainProbability } ?: 0

        // When the weather block is nested, the location may still sit on the outer payload.
        val location = str(weather, "location", "place", "city", "name") ?: str(payload, "location", "place", "city") ?: ""
        val unit = str(weather, "unit", "units") ?: "°C"

        return Result.Ok(
            Weather(
                location = location,
                temperatureC = temperature,
                condition = conditionText.ifBlank { code.defaultLabel() },
                code = code,
                hourly = hourly,
                minTempC = min,
                maxTempC = max,
                rainProbability = rain.coerceIn(0, 100),
                unit = unit,
                nowMs = nowMs,
            ),
        )
    }

    private fun parseHourly(weather: JsonObject): List<HourlyForecast> {
        val array = weather.array("hourly", "next12h")
            ?: obj(weather, "forecast", "hours")?.array("hourly")
            ?: return emptyList()
        return array.mapIndexedNotNull { index, element ->
            if (!element.isJsonObject) return@mapIndexedNotNull null
            val item = element.asJsonObject
            // Items without a temperature are dropped, so later items move up and the index
            // fallback no longer matches their position.
            val t = num(item, "temperatureC", "temperature", "temp", "tempC") ?: return@mapIndexedNotNull null
            val hour = num(item, "hour", "hourOfDay", "h")
                ?: str(item, "time", "hourLabel")?.substringAfter('T')?.take(2)?.toIntOrNull()
                ?: index
            HourlyForecast(
                hour = ((hour % 24) + 24) % 24,
                temperatureC = t,
                rainProbability = (num(item, "rainProbability", "pop", "rainChance", "rain") ?: 0).coerceIn(0, 100),
                code = WeatherCode.from(
                    str(item, "condition", "description"),
                    num(item, "code", "id"),
                ),
            )
        }.take(24)
    }

    // --- lenient JSON field helpers (first matching key wins) --------------------------------

    private fun obj(parent: JsonObject?, vararg keys: String): JsonObject? {
        if (parent == null) return null
        for (key in keys) {
            val child = parent.get(key)
            // A key holding a non-object value is ignored and the next key is tried.
            if (child != null && child.isJsonObject) return child.asJsonObject
        }
        return null
    }

    private fun str(parent: JsonObject?, vararg keys: String): String? {
        if (parent == null) return null
        for (key in keys) {
            val value = parent.get(key) ?: continue
            if (value.isJsonPrimitive) {
                val s = runCatching { value.asString }.getOrNull()
                // Blank strings count as missing, so a later alias can still supply the value.
                if (!s.isNullOrBlank()) return s
            }
        }
        return null
    }

    private fun num(parent: JsonObject?, vararg keys: String): Int? {
        if (parent == null) return null
        for (key in keys) {
            val value = parent.get(key) ?: continue
            // Booleans are skipped, so a key holding true or false never ends the search.
            if (value.isJsonPrimitive && !value.asJsonPrimitive.isBoolean) {
                // A numeric value goes through Gson's asInt, so 21.7 is cut to 21, not rounded. A
                // string value like "18°C" makes asInt throw, and the next line handles it. The
                // return inside runCatching leaves num directly.
                runCatching { return value.asInt }
                // tolerate " 18 " / "18°C"
                runCatching { return value.asString.trim().trimEnd('°', 'C').toInt() }
            }
        }
        return null
    }

    private fun JsonObject.array(vararg keys: String): JsonArray? {
        for (key in keys) {
            val value = get(key) ?: continue
            if (value.isJsonArray) return value.asJsonArray
        }
        return null
    }
}
