package ai.openclaw.companion.widgets

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Pure formatting logic for the clock display. Nothing here touches Android framework
 * classes beyond `java.time`, so all of it is unit-testable on the plain JVM.
 */
object ClockModel {
  private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
  private val DATE_FORMAT = DateTimeFormatter.ofPattern("EEE, d. MMMM", Locale.GERMAN)

  /**
   * Indexed by DayOfWeek.value, which runs 1 (Monday) to 7 (Sunday), so slot 0 is never read.
   */
  private val WEEKDAYS = arrayOf("", "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")

  /** Build the display for a given instant in the given zone (defaults to system). */
  fun at(
    instant: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
    nextAlarm: LocalTime? = null,
    nextAppointment: LocalDateTime? = null,
    standby: Boolean = false,
  ): ClockDisplay {
    val zoned = instant.atZone(zone)
    val time = zoned.toLocalTime()
    val date = zoned.toLocalDate()
    return ClockDisplay(
      time.hour.toString().padStart(2, '0'),
      time.minute.toString().padStart(2, '0'),
      time.second,
      formatDate(date),
      nextAlarm?.let { alarmLabel(it, time) },
      nextAppointment?.let { appointmentLabel(it, date, time) },
      standby,
    )
  }

  /**
   * Brightness of the seconds dot within the current second. Only the sub-second part
   * (`nano`) matters: it rises linearly from 0 to 1 over the first 15% of the second,
   * then falls linearly back to 0 by the end of it.
   */
  fun dotPhase(
    second: Int,
    nano: Int = 0,
  ): Float {
    // The whole second is an integer, so only the nano fraction survives % 1f; e.g. nano
    // 75_000_000 gives t 0.075 and phase 0.5.
    val t = ((second.coerceIn(0, 59) + nano / 1_000_000_000f) % 1f)
    val fadeStart = 0.15f
    return if (t < fadeStart) {
      t / fadeStart
    } else {
      1f - (t - fadeStart) / (1f - fadeStart)
    }
  }

  /** "Di, 19. Juli" */
  fun formatDate(date: LocalDate): String {
    val weekday = WEEKDAYS[date.dayOfWeek.value]
    val month = date.month.getDisplayName(TextStyle.FULL, Locale.GERMAN)
    return "$weekday, ${date.dayOfMonth}. $month"
  }

  /** "Wecker 07:30 (morgen)" style label for the next user alarm. */
  fun alarmLabel(
    alarm: LocalTime,
    now: LocalTime,
  ): String {
    // Minutes until it fires; an alarm earlier than now fires the next day.
    val minutes =
      if (!alarm.isAfter(now) && alarm != now) {
        // The alarm has already passed today, so between is negative; e.g. now 23:00, alarm 07:30
        // gives -930 + 1440 = 510 min, "in 8 h".
        ChronoUnit.MINUTES.between(now, alarm) + 24L * 60L
      } else {
        ChronoUnit.MINUTES.between(now, alarm)
      }
    val qualifier =
      when {
        // Reached when less than a full minute remains; an alarm that has just passed wraps to
        // about 1440 and reads "morgen".
        minutes <= 0L -> "jetzt"
        minutes < 60L -> "in $minutes min"
        minutes < 12L * 60L -> "in ${minutes / 60} h"
        // From 12 h on the day decides: an alarm after now fires today, one earlier wrapped to
        // tomorrow; e.g. now 08:00, alarm 07:30 gives 1410 min, "morgen".
        alarm.isAfter(now) -> "heute"
        else -> "morgen"
      }
    val clock = "%02d:%02d".format(alarm.hour, alarm.minute)
    return "Wecker $clock ($qualifier)"
  }

  /** "Termin heute 14:00 · Standup" / "Termin morgen 09:00" / "Termin vorbei". */
  fun appointmentLabel(
    appointment: LocalDateTime,
    today: LocalDate,
    now: LocalTime,
    title: String? = null,
  ): String {
    val day =
      when (appointment.toLocalDate()) {
        today -> "heute"
        today.plusDays(1) -> "morgen"
        else -> WEEKDAYS[appointment.dayOfWeek.value]
      }
    val clock = appointment.toLocalTime().format(TIME_FORMAT)
    // Only a past time on today's date reads as over; earlier dates still show their weekday.
    val head =
      if (appointment.toLocalDate() == today && appointment.toLocalTime().isBefore(now)) {
        "Termin vorbei"
      } else {
        "Termin $day $clock"
      }
    return if (title.isNullOrBlank()) head else "$head · $title"
  }

  /**
   * Standby (low-light) mode: with always-on enabled, the clock is in standby during the
   * configured night window `[nightStart, nightEnd)` (minutes of day), and additionally
   * whenever `faceSleeping` is true. With always-on off, there is no low-light mode at all.
   */
  fun isStandby(
    instant: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
    alwaysOn: Boolean,
    nightModeEnabled: Boolean,
    nightStartMinute: Int,
    nightEndMinute: Int,
    faceSleeping: Boolean,
  ): Boolean {
    // Order matters: without always-on nothing counts, and faceSleeping overrides both the
    // night-mode flag and the window.
    if (!alwaysOn) return false
    if (faceSleeping) return true
    if (!nightModeEnabled) return false
    // Seconds are truncated, e.g. 22:30:45 is minute 1350.
    val minuteOfDay = instant.atZone(zone).toLocalTime().toSecondOfDay() / 60
    return isNight(minuteOfDay, nightStartMinute, nightEndMinute)
  }

  /** Whether `minuteOfDay` lies inside `[start, end)`, wrapping midnight for start > end. */
  fun isNight(
    minuteOfDay: Int,
    start: Int,
    end: Int,
  ): Boolean {
    val m = minuteOfDay.coerceIn(0, 24 * 60 - 1)
    val s = start.coerceIn(0, 24 * 60 - 1)
    val e = end.coerceIn(0, 24 * 60 - 1)
    return when {
      // Equal bounds mean an empty window, never all day.
      s == e -> false
      s < e -> m in s until e
      else -> m >= s || m < e // wraps midnight, e.g. 22:00 -> 07:00
    }
  }

  /** Parse "HH:mm"; null if malformed or out of range. */
  fun parseTime(text: String?): LocalTime? {
    if (text == null) return null
    // Only the whole string is trimmed, so spaces around the colon make toIntOrNull fail.
    val parts = text.trim().split(':')
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    if (h !in 0..23 || m !in 0..59) return null
    return LocalTime.of(h, m)
  }

  /** Short weekday name (Mon=1..Sun=7 -> index into the table). */
  fun weekdayShort(day: DayOfWeek): String = WEEKDAYS[day.value]
}
