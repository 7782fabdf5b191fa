/*
 * Checks three German-language widget rules: the alarm label's today or tomorrow tag, parsing a
 * spoken reminder into a title and due time, and reading a temperature from prose.
 */
package ai.openclaw.companion.widgets

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetRulesTest {
    @Test
    fun anAlarmFromTwelveHoursOnIsTodayOrTomorrowByTheDayItFalls() {
        // 07:00 seen at 14:00 is already past, so it is tomorrow; 23:30 seen at 05:00 is still
        // ahead today.
        assertEquals("Wecker 07:00 (morgen)", ClockModel.alarmLabel(LocalTime.of(7, 0), LocalTime.of(14, 0)))
        assertEquals("Wecker 23:30 (heute)", ClockModel.alarmLabel(LocalTime.of(23, 30), LocalTime.of(5, 0)))
    }

    @Test
    fun aSpokenReminderTakesItsLongestTriggerAndTheTextAfterItsFirstOccurrence() {
        val now = Instant.parse("2026-12-16T10:00:00Z")
        // 15 minutes from 10:00 UTC gives 900 s; 2 hours gives 7200 s.
        val daran = TodoLogic.parseVoice("Erinnere mich daran, in 15 Minuten Tee kochen", now, ZoneOffset.UTC)
        assertEquals(TodoLogic.VoiceIntent("Tee kochen", now.plusSeconds(900).toEpochMilli()), daran)
        val twice = TodoLogic.parseVoice("Aufgabe in 2 Stunden Hausaufgaben prüfen", now, ZoneOffset.UTC)
        assertEquals(TodoLogic.VoiceIntent("Hausaufgaben prüfen", now.plusSeconds(7_200).toEpochMilli()), twice)
    }

    @Test
    fun aTemperatureRangeInProseIsNotReadAsFrost() {
        val weather = (WeatherParser.parseText("Heute 18-22 °C, sonnig in Bozen") as WeatherParser.Result.Ok).weather
        assertEquals(22, weather.temperatureC)
    }
}
