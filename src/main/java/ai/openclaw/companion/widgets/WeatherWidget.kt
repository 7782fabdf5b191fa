/*
 * Renders a weather card that fetches data from a WidgetDataSource on its own schedule and shows
 * current conditions beside a 12-hour temperature curve. WeatherWidget keeps per-instance state:
 * the latest result, the last successful Weather, a loading flag and the last fetch time. A
 * LaunchedEffect fetches at once and then loops, waiting the normal interval after a success and
 * RETRY_MS after anything else. The refresh button calls the same fetch, whose loading guard skips
 * a call while another is running. WeatherContent lays out the data, and HourlyCurve draws it on a
 * Canvas against a fixed temperature range.
 */
package ai.openclaw.companion.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wait used instead of refreshIntervalMs while the latest result is not Ok, so failed loads retry
 * after one minute.
 */
private const val RETRY_MS = 60_000L

/**
 * Wetter-Karte (Hub-Layout): links aktuelles Wetter groß (Symbol·Zustand, Grad,
 * Tagesüberblick), rechts die Temperaturkurve der nächsten 12 Stunden (Canvas).
 *
 * Daten: [WidgetDataSource.weather].
 * Instanz-lokaler Zustand + eigener Intervall-Refresh: jede Karte entscheidet
 * selbst über ihren Fetch, ihre Staleness und den „vor X min"-Stempel.
 *
 * @param now Zeitquelle für Abfrage-Stempel und Alter-Format.
 * @param refreshIntervalMs Rhythmus der periodischen Aktualisierung (Standard 30 min).
 */
@Composable
fun WeatherWidget(
    source: WidgetDataSource,
    modifier: Modifier = Modifier,
    now: () -> Long = { System.currentTimeMillis() },
    refreshIntervalMs: Long = WeatherRefresh.INTERVAL_MS,
) {
    // Instanz-lokal: jede Karte führt eigene Abfragen.
    val result = remember { mutableStateOf<WeatherParser.Result?>(null) }
    // Letztes erfolgreiches Ergebnis — bleibt bei späteren Fehlern stehen.
    val lastGood = remember { mutableStateOf<Weather?>(null) }
    // Set only inside fetch; it drives the button label, the button's enabled state and the
    // loading notice.
    val loading = remember { mutableStateOf(false) }
    // Zeitpunkt der letzten Abfrage.
    val lastFetchMs = remember { mutableLongStateOf(0L) }
    // The button's fetches run in this composition-bound scope, so a fetch in flight is cancelled
    // when the card leaves composition.
    val scope = rememberCoroutineScope()
    // Read again each minute, so the age label counts on between fetches.
    val clockMs = produceState(now()) { while (true) { delay(60_000); value = now() } }

    // Stores every result, failures included, but updates lastGood only for Ok, so an error after
    // a success keeps the old data on screen, marked stale. If source.weather() throws, finally
    // still clears loading, neither state changes, and the exception reaches the caller.
    suspend fun fetch() {
        if (loading.value) return
        loading.value = true
        try {
            val r = source.weather()
            lastFetchMs.value = now()
            result.value = r
            if (r is WeatherParser.Result.Ok) lastGood.value = r.weather
        } finally {
            loading.value = false
        }
    }

    // Sofort abfragen, dann im Intervall weiter; ohne erfolgreiches Ergebnis
    // schon nach RETRY_MS erneut.
    LaunchedEffect(source, refreshIntervalMs) {
        // Changing source or refreshIntervalMs cancels this loop and starts again with an
        // immediate fetch.
        fetch()
        while (true) {
            // Read after each fetch: with the default interval, a Failed result schedules the next
            // try in 60 s, and an Ok result waits the full interval.
            val fresh = result.value is WeatherParser.Result.Ok
            delay(if (fresh) refreshIntervalMs else RETRY_MS)
            fetch()
        }
    }

    // Content comes from lastGood, not result, so data can show while the newest result is a
    // failure.
    val weather = lastGood.value
    // Non-null only when the most recent result is Failed; it marks shown data as stale or becomes
    // the notice text.
    val failReason = (result.value as? WeatherParser.Result.Failed)?.reason
    // A blank location becomes null, so an empty string is never passed as the subtitle.
    val loc = weather?.location?.takeIf { it.isNotBlank() }

    WidgetFrame(
        title = "Wetter",
        modifier = modifier,
        subtitle = loc,
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (weather != null) {
                    // The age counts from the weather's own fetchedAtMs against the minute clock,
                    // so it advances between fetches; it is empty when fetchedAtMs is not
                    // positive.
                    Text(
                        text = ageLabel(weather.fetchedAtMs, clockMs.value, lastFetchMs.value),
                        color = WidgetColors.textMuted,
                        fontSize = 10.sp,
                    )
                }
                Box(Modifier.width(10.dp))
                // Disabled while a fetch runs or when the source reports no connection; a click
                // launches the same fetch the loop uses.
                WidgetButton(
                    label = if (loading.value) "…" else "Aktualisieren",
                    onClick = { scope.launch { fetch() } },
                    enabled = !loading.value && source.isConnected(),
                    contentDescription = "Wetter aktualisieren",
                )
            }
        },
    ) {
        // Data wins over loading and failure; without data, a running fetch shows the loading
        // notice, otherwise the failure reason or a generic message.
        when {
            weather != null -> WeatherContent(weather, stale = failReason != null)
            loading.value -> CenterNotice("Wetter wird geladen …")
            else -> CenterNotice(failReason ?: "Kein Wetter verfügbar")
        }
    }
}

/**
 * Hub-Inhalt: links aktuelles Wetter groß, rechts Temperaturkurve der nächsten
 * 12 Stunden.
 *
 * @param stale true → Symbol und Temperaturen gedämpft.
 */
@Composable
fun WeatherContent(weather: Weather, modifier: Modifier = Modifier, stale: Boolean = false) {
    // The left column has a fixed 190 dp width, and the curve column takes the remaining width
    // through weight.
    Row(
        modifier = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // --- aktuell (links) ---
        Column(
            modifier = Modifier.fillMaxHeight().width(190.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                WeatherGlyph(
                    weather.code,
                    Modifier.size(46.dp),
                    tint = if (stale) WidgetColors.textDim else WidgetColors.accent,
                )
                Box(Modifier.width(10.dp))
                Text(
                    text = weather.condition,
                    color = if (stale) WidgetColors.textDim else WidgetColors.text,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            Text(
                text = weather.formatTemperature(),
                // Für den Screenreader als „N Grad".
                modifier = Modifier.semantics {
                    // Screen readers hear the raw temperatureC with "Grad" rather than the
                    // formatted text.
                    contentDescription = "${weather.temperatureC} Grad"
                },
                color = if (stale) WidgetColors.textDim else WidgetColors.text,
                fontSize = 76.sp,
                fontWeight = FontWeight.Thin,
                letterSpacing = (-2).sp,
                maxLines = 1,
            )
            Text(
                text = weather.dayOverview(),
                color = WidgetColors.textDim,
                fontSize = 12.sp,
            )
        }
        // --- Kurve (rechts) ---
        Column(
            modifier = Modifier.fillMaxHeight().weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "NÄCHSTE 12 STUNDEN",
                color = WidgetColors.textMuted,
                fontSize = 9.sp,
                letterSpacing = 1.2.sp,
            )
            Box(Modifier.height(6.dp))
            // With no hours the curve draws only an empty box, so the note below explains the
            // blank area.
            HourlyCurve(
                hours = weather.next12h,
                range = weather.curveRange,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            if (weather.next12h.isEmpty()) {
                Text(
                    text = "Keine Stundenwerte",
                    modifier = Modifier.padding(top = 4.dp),
                    color = WidgetColors.textMuted,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

/**
 * Wetterkurve: Temperaturlinie mit Füllfläche, Stundenmarken darunter, Regeninseln,
 * wo die Stunde Regen bringt (Wahrscheinlichkeit ≥ 40%).
 *
 * @param hours Stundenreihenfolge, links→rechts.
 * @param range feste Temperatur-Achse aus [Weather.curveRange].
 */
@Composable
fun HourlyCurve(hours: List<HourlyForecast>, range: IntRange, modifier: Modifier = Modifier) {
    // An empty list keeps the modifier's space but draws nothing; this also protects the hours[0]
    // access further down.
    if (hours.isEmpty()) { Box(modifier); return }
    val label = WidgetColors.textMuted
    Column(modifier = modifier) {
        Canvas(
            modifier = Modifier.fillMaxWidth().weight(1f).semantics {
                contentDescription =
                    "Stundenkurve, ${hours.size} Stunden, ${range.first} bis ${range.last} Grad"
            },
        ) {
            // Vertical split: the top 10% is padding and the bottom 26% holds tick marks and rain
            // dots. For height 100 this gives pad 10, labelZone 26 and plotH 64, with plotH never
            // below 1.
            val pad = size.height * 0.10f
            val labelZone = size.height * 0.26f
            val plotH = (size.height - pad - labelZone).coerceAtLeast(1f)
            val w = size.width
            // The first hour sits at the left edge and the last at the right edge; a single hour
            // is drawn only at x = 0.
            val stepX = if (hours.size > 1) w / (hours.size - 1) else w
            // Clamped to 1 so a range whose first and last are equal does not divide by zero.
            val span = (range.last - range.first).coerceAtLeast(1)

            fun x(i: Int) = i * stepX
            // Maps range.first to the plot bottom and range.last to its top. With range 10..20,
            // pad 10 and plotH 64, t = 15 gives 10 + 64 − 0.5·64 = 42.
            fun y(t: Int) = pad + plotH - (t - range.first).toFloat() / span * plotH

            // zarte Rasterlinien
            for (g in 0..2) {
                // g = 0, 1, 2 puts lines at the plot top, middle and bottom.
                val gy = pad + g * plotH / 2f
                drawLine(WidgetColors.outline, Offset(0f, gy), Offset(w, gy), strokeWidth = 1f)
            }

            // Füllfläche unter der Kurve
            val area = Path()
            // Starts on the plot's bottom edge, follows every point, then drops back down, so
            // closing the path fills the area beneath the curve.
            area.moveTo(x(0), size.height - labelZone)
            hours.forEachIndexed { i, h -> area.lineTo(x(i), y(h.temperatureC)) }
            area.lineTo(x(hours.size - 1), size.height - labelZone)
            area.close()
            drawPath(area, WidgetColors.accent.copy(alpha = 0.10f))

            // Kurve
            val line = Path()
            // Built as its own path so the stroke follows only the temperatures and not the
            // baseline of the fill.
            line.moveTo(x(0), y(hours[0].temperatureC))
            for (i in 1 until hours.size) line.lineTo(x(i), y(hours[i].temperatureC))
            drawPath(line, WidgetColors.accent, style = Stroke(width = 2.2f))

            // Punkte
            hours.forEachIndexed { i, h -> drawCircle(WidgetColors.accent, 2.6f, Offset(x(i), y(h.temperatureC))) }

            // Stundenmarken + Regeninseln
            hours.forEachIndexed { i, h ->
                val xi = x(i)
                // A short tick 2–5 px below the plot bottom under each point.
                drawLine(
                    label.copy(alpha = 0.5f),
                    Offset(xi, size.height - labelZone + 2f),
                    Offset(xi, size.height - labelZone + 5f),
                    strokeWidth = 1f,
                )
                // The threshold is inclusive: 40% gets a rain dot 12 px below the plot, 39% does
                // not.
                val wet = h.rainProbability >= 40
                if (wet) drawCircle(WidgetColors.rain, 2.2f, Offset(xi, size.height - labelZone + 12f))
            }
        }
        // Stundenbeschriftungen darunter
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // SpaceBetween places the first and last labels at the edges like the first and last
            // points; between them spacing depends on label widths, so labels only roughly line up
            // with ticks.
            hours.forEach {
                Text(it.hourLabel(), color = label, fontSize = 8.sp)
            }
        }
    }
}

/**
 * Alter des Abfrage-Stempels: „gerade eben" / „vor X min" / „vor X h";
 * leer ohne gültigen [fetchedAtMs]. Bezugszeit ist [nowMs], sonst [fallbackNowMs].
 */
fun ageLabel(fetchedAtMs: Long, nowMs: Long, fallbackNowMs: Long = 0L): String {
    val effective = if (fetchedAtMs > 0) nowMs else fallbackNowMs
    // A stamp of zero or less means no valid fetch time and yields an empty label.
    if (fetchedAtMs <= 0) return ""
    // A stamp ahead of the clock clamps to 0 and reads as just now.
    val delta = (effective - fetchedAtMs).coerceAtLeast(0)
    return when {
        // Integer division truncates: 59 999 ms gives "gerade eben", 150 000 gives "vor 2 min",
        // and 5 400 000 gives "vor 1 h".
        delta < 60_000L -> "gerade eben"
        delta < 60 * 60_000L -> "vor ${delta / 60_000} min"
        else -> "vor ${delta / (60 * 60_000)} h"
    }
}

/** Mittig gesetzter Hinweis (Laden / kein Wetter) im großen Kartenraum. */
@Composable
private fun CenterNotice(text: String) {
    // Fills the whole card body so short notices sit in its center.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            color = WidgetColors.textMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
