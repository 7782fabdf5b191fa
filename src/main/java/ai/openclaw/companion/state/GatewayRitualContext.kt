package ai.openclaw.companion.state

import ai.openclaw.companion.widgets.Appointment
import ai.openclaw.companion.widgets.Weather
import ai.openclaw.companion.widgets.WeatherParser
import ai.openclaw.companion.widgets.WidgetDataSource
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Real [RitualContext] backed by a [WidgetDataSource] plus the on-device clock.
 *
 * Fetched values are cached for [cacheTtlMs]. Every call is best-effort — a
 * null data source or any fetch failure simply means "absent" (null), never
 * an exception.
 */
class GatewayRitualContext(
  private val dataSource: WidgetDataSource?,
  private val zone: ZoneId,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val cacheTtlMs: Long = 10 * 60_000L,
) : RitualContext {
  // A failed weather fetch stores null here, so the next call fetches again despite weatherAt
  // being fresh.
  private var weather: Weather? = null
  private var weatherAt = 0L
  private var appointment: Appointment? = null
  private var appointmentAt = 0L
  private var todoAt = 0L
  private var todoCount: Int? = null
  private var todoLine: String? = null

  override fun now(): ZonedDateTime = Instant.ofEpochMilli(clock()).atZone(zone)

  override suspend fun weatherLine(): String? {
    val w = cachedWeatherNow() ?: return null
    // Rain is mentioned only from 50 % up; for example, 18° and 70 % gives "18°, <condition>, 70 %
    // Regen".
    val regen = if (w.rainProbability >= 50) ", ${w.rainProbability} % Regen" else ""
    return "${w.temperatureC}°, ${w.condition}$regen"
  }

  override suspend fun nextAppointmentLine(): String? = appointmentLine(tomorrow = false)
  override suspend fun nextAppointmentLine(tomorrow: Boolean): String? =
    appointmentLine(tomorrow = tomorrow)

  override suspend fun openTodoLine(): String? {
    // Null here means no data source; otherwise the cached line is returned, which may itself be
    // null.
    refreshTodosIfStale() ?: return null
    return todoLine
  }

  override suspend fun openTodoCount(): Int? {
    refreshTodosIfStale() ?: return null
    return todoCount
  }

  // Synchronous cache reads; null until a fetching call populates them.
  fun cachedAppointment(): AppointmentInfo? = appointment?.let { AppointmentInfo(it.title, it.startMs) }
  fun cachedWeather(): WeatherHintData? {
    val w = weather ?: return null
    // Near-term rain = the worst hour of the next two.
    val prob2h = w.next12h.take(2).maxOfOrNull { it.rainProbability } ?: w.rainProbability
    val now = ZonedDateTime.now(zone)
    // Hour offsets wrap past midnight; for example, rain at hour 2 seen at hour 23 gives (2 - 23 +
    // 24) % 24 = 3. This uses the system clock, not the injected one.
    val hoursToRain = w.next12h.firstOrNull { it.rainProbability >= 60 }?.let {
      ((it.hour - now.hour) + 24) % 24
    }
    val condition = if (prob2h >= 60) "Es regnet gleich, Fenster zu?" else ""
    return WeatherHintData(prob2h, hoursToRain, condition)
  }

  private suspend fun cachedWeatherNow(): Weather? {
    val now = clock()
    if (weather != null && now - weatherAt < cacheTtlMs) return weather
    val ds = dataSource ?: return weather
    val fetched = runCatching { ds.weather() }.getOrNull()
      as? WeatherParser.Result.Ok
    weather = fetched?.weather
    weatherAt = now
    return weather
  }

  private suspend fun appointmentLine(tomorrow: Boolean): String? {
    val ds = dataSource ?: return null
    val now = clock()
    // Tomorrow queries always fetch. Requiring appointmentAt > 0 forces a fetch on the first call.
    if (!tomorrow && now - appointmentAt < cacheTtlMs && appointmentAt > 0L) {
      return appointment?.let { formatAppointment(it, includeDay = false) }
    }
    val next = runCatching { ds.nextAppointment() }.getOrNull()
    appointment = next
    appointmentAt = now
    val a = next ?: return null
    if (tomorrow) {
      // The window is [start of tomorrow, +86,400,000 ms), which is 24 hours in this zone.
      val tomorrowStart = LocalDate.now(zone).plusDays(1)
        .atStartOfDay(zone).toInstant().toEpochMilli()
      // Only an appointment starting tomorrow answers a "morgen" query.
      return if (a.startMs >= tomorrowStart && a.startMs < tomorrowStart + 86_400_000L) {
        formatAppointment(a, includeDay = true)
      } else {
        null
      }
    }
    return formatAppointment(a, includeDay = false)
  }

  private fun formatAppointment(a: Appointment, includeDay: Boolean): String {
    val start = Instant.ofEpochMilli(a.startMs).atZone(zone)
    val time = start.format(TIME)
    val day = when {
      !includeDay -> ""
      // For days other than tomorrow, the German short weekday and day.month come before the time.
      start.toLocalDate() == LocalDate.now(zone).plusDays(1) -> "morgen "
      else -> start.format(DAY)
    }
    return "${a.title} $day$time"
  }

  // Returns null only when there is no data source, which lets callers bail out with "?: return
  // null".
  private suspend fun refreshTodosIfStale(): Unit? {
    val ds = dataSource ?: return null
    val now = clock()
    if (todoAt > 0L && now - todoAt < cacheTtlMs) return Unit
    val fetched = runCatching { ds.todos() }.getOrNull() ?: return Unit
    if (fetched.error != null) return Unit // keep stale values on failure
    val open = fetched.items.filter { !it.done }
    todoCount = open.size
    todoLine = open.firstOrNull()?.title
    todoAt = now
    return Unit
  }

  companion object {
    private val TIME = DateTimeFormatter.ofPattern("HH:mm")
    private val DAY = DateTimeFormatter.ofPattern("E dd.MM.", Locale.GERMAN)
  }
}
