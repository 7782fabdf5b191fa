package ai.openclaw.companion.state

import java.time.LocalTime
import java.time.ZonedDateTime

object RitualScheduler {

    /**
     * Evaluates with priority order: MORNING > WELCOME_BACK > FEIERABEND > GOOD_NIGHT.
     * Returns the fired ritual's Moment, or null.
     */
    suspend fun evaluate(
        signals: RitualSignals,
        context: RitualContext,
        ledger: RitualLedger,
        config: RitualConfig = RitualConfig(),
    ): RitualMoment? {
        val now = context.now()
        // Minute of day, so 07:30 becomes 450. Windows are half-open, so the until minute itself
        // is already outside.
        val minute = now.hour * 60 + now.minute
        val day = now.toLocalDate()

        // 1. MORNING — requires presence inside the morning window
        if (signals.present &&
            minute in config.morningFromMinute until config.morningUntilMinute &&
            config.isMorningDay(now.dayOfWeek) &&
            !ledger.firedToday(Ritual.MORNING, day)
        ) {
            val weather = context.weatherLine()
            val appointment = context.nextAppointmentLine()
            val todoCount = context.openTodoCount()
            val speech = morningSpeech(weather, appointment, todoCount)
            return RitualMoment(Ritual.MORNING, speech)
        }

        // 2. WELCOME_BACK — absence threshold reached, once per day
        if (signals.returnedAfterAbsence &&
            signals.absenceMinutes >= config.absenceThresholdMinutes &&
            !ledger.firedToday(Ritual.WELCOME_BACK, day)
        ) {
            // Only fire if MORNING has already fired today or if outside morning window
            val morningAlreadyFired = ledger.firedToday(Ritual.MORNING, day)
            // Returning null here also skips the FEIERABEND and GOOD_NIGHT checks for this call,
            // not just WELCOME_BACK.
            if (!morningAlreadyFired &&
                minute in config.morningFromMinute until config.morningUntilMinute &&
                config.isMorningDay(now.dayOfWeek)
            ) {
                // MORNING window active and not fired yet — morning takes priority; skip WELCOME_BACK
                return null
            }
            val nextEvent = context.nextAppointmentLine() ?: context.openTodoLine()
            val speech = welcomeBackSpeech(signals.absenceMinutes, nextEvent)
            return RitualMoment(Ritual.WELCOME_BACK, speech)
        }

        // 3. FEIERABEND — stood up, in window, not yet done today
        if (signals.stoodUp &&
            minute in config.feierabendFromMinute until config.feierabendUntilMinute &&
            config.isFeierabendDay(now.dayOfWeek) &&
            !ledger.firedToday(Ritual.FEIERABEND, day)
        ) {
            val todoCount = context.openTodoCount()
            val tomorrow = context.nextAppointmentLine()
            val speech = feierabendSpeech(todoCount, tomorrow)
            return RitualMoment(Ritual.FEIERABEND, speech)
        }

        // 4. GOOD_NIGHT — from night mode
        if (signals.nightModeStarted &&
            !ledger.firedToday(Ritual.GOOD_NIGHT, day)
        ) {
            val firstTomorrow = context.nextAppointmentLine(true)
            val speech = goodNightSpeech(firstTomorrow)
            return RitualMoment(Ritual.GOOD_NIGHT, speech)
        }

        return null
    }

    // ---- Speech builders (German) ----

    fun morningSpeech(weather: String?, appointment: String?, openTodos: Int?): String {
        val parts = mutableListOf("Guten Morgen!")
        // Trailing periods are stripped and exactly one is added, so "Sonnig" and "Sonnig." both
        // give "Sonnig.".
        if (!weather.isNullOrBlank()) parts.add("${weather.trimEnd('.')}.")
        if (!appointment.isNullOrBlank()) parts.add("Heute: ${appointment.trimEnd('.')}.")
        if (openTodos != null && openTodos > 0) {
            parts.add(if (openTodos == 1) "Eine offene Aufgabe wartet." else "$openTodos offene Aufgaben warten.")
        }
        // At minimum say something warm
        if (parts.size == 1) parts.add("Schön, dass du da bist.")
        return parts.joinToString(" ")
    }

    fun feierabendSpeech(openTodos: Int?, appointment: String?): String {
        val parts = mutableListOf("Gut geschafft?")
        when {
            openTodos == null -> { /* generic */ }
            openTodos <= 0 -> parts.add("Alles erledigt.")
            openTodos == 1 -> parts.add("Eine Sache ist noch offen.")
            else -> parts.add("$openTodos Sachen sind noch offen.")
        }
        if (!appointment.isNullOrBlank()) parts.add("Danach: ${appointment.trimEnd('.')}.")
        return parts.joinToString(" ")
    }

    fun goodNightSpeech(alarmOrFirstAppointment: String?): String {
        val base = "Gute Nacht."
        val tail = when {
            // For example, "Wecker 6:30." becomes "Gute Nacht. Morgen zuerst: Wecker 6:30.".
            !alarmOrFirstAppointment.isNullOrBlank() ->
                "Morgen zuerst: ${alarmOrFirstAppointment.trimEnd('.')}."
            else -> "Schlaf gut."
        }
        return "$base $tail"
    }

    fun welcomeBackSpeech(absentMinutes: Long, update: String?): String {
        // Integer division truncates, so 179 minutes gives 2 hours and the middle greeting, and
        // 119 minutes gives the plain greeting.
        val hours = absentMinutes / 60
        val greeting = when {
            hours >= 4 -> "Da bist du ja wieder — war ja eine Weile ruhig."
            hours >= 2 -> "Da bist du ja wieder."
            else -> "Willkommen zurück."
        }
        val follow = if (!update.isNullOrBlank()) "${update.trimEnd('.')}." else ""
        // The filter drops an empty follow-up so the result has no trailing space.
        return listOf(greeting, follow).filter { it.isNotEmpty() }.joinToString(" ")
    }

    // ---- Window helpers ----

    fun inMorningWindow(now: ZonedDateTime, config: RitualConfig = RitualConfig()): Boolean {
        // Uses the same window test as evaluate but ignores the ledger, so it says nothing about
        // whether MORNING already fired.
        val minute = now.hour * 60 + now.minute
        return minute in config.morningFromMinute until config.morningUntilMinute &&
            config.isMorningDay(now.dayOfWeek)
    }

    fun inFeierabendWindow(now: ZonedDateTime, config: RitualConfig = RitualConfig()): Boolean {
        val minute = now.hour * 60 + now.minute
        return minute in config.feierabendFromMinute until config.feierabendUntilMinute &&
            config.isFeierabendDay(now.dayOfWeek)
    }

    fun parseMinute(text: String): Int? {
        // Accept "HH:MM"
        val parts = text.trim().split(':')
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // The parts need not be two digits, so "7:5" parses to 425, while "24:00" returns null.
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    fun formatMinute(minute: Int): String {
        // Wrap into a single day before splitting into hours and minutes
        val m = minute.mod(1440)
        // For example, -30 wraps to 1410 and formats as "23:30", and 1500 formats as "01:00".
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /**
     * LocalTime.of throws DateTimeException unless morningFromMinute lies in 0..1439, because this
     * function does no wrapping.
     */
    fun morningStart(config: RitualConfig = RitualConfig()): LocalTime =
        LocalTime.of(config.morningFromMinute / 60, config.morningFromMinute % 60)
}
