/*
 * Tests the companion's decision rules with plain inputs: AutonomyPolicy picks one spoken hint,
 * HintStats applies cooldowns and an hourly budget, BehaviorRules steps the state, RitualScheduler
 * runs on a ledger and a set clock, and MoodPolicy and ComplimentDetector classify signals. now is
 * fixed at 1 000 000 000 ms, so each expectation follows from the numbers passed. The state tests
 * chain their steps, each feeding the previous snapshot.
 */
package ai.openclaw.companion.state

import ai.openclaw.companion.camera.MotionState
import ai.openclaw.companion.face.Mood
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BehaviourRulesTest {
    private val now = 1_000_000_000L

    /**
     * Defaults: minute 600 (10:00, minutes since midnight), someone present, WACH, and no session,
     * appointment or weather. appointmentInMs becomes a "Zahnarzt" appointment that many
     * milliseconds after now.
     */
    private fun input(
        minute: Int = 10 * 60,
        present: Boolean = true,
        sessionMs: Long? = null,
        appointmentInMs: Long? = null,
        weather: WeatherHintData? = null,
        state: CompanionState = CompanionState.WACH,
    ) = AutonomyInput(now, minute, present, sessionMs, appointmentInMs?.let { AppointmentInfo("Zahnarzt", now + it) }, weather, state)

    /**
     * Returns the hint's speech or, when no hint is chosen, the decision's reason.
     */
    private fun speech(input: AutonomyInput, stats: HintStats = HintStats(), enabled: Boolean = true) =
        AutonomyPolicy.decide(input, AutonomyConfig(), stats, enabled).let { it.hint?.speech ?: it.reason }

    @Test
    fun hintsComeOneAtATimeInPriorityAndOnlyWhenSomeoneIsThere() {
        // The disabled switch is checked before presence, and presence before any hint.
        assertEquals("autonomy disabled", speech(input(appointmentInMs = 600_000), enabled = false))
        assertEquals("nobody present", speech(input(present = false, appointmentInMs = 600_000)))
        // An appointment 600 000 ms (10 minutes) away beats the 150-minute session and is spoken
        // even at 23:00, where the session hint alone is held by quiet hours.
        assertEquals("Termin in 10 Minuten: Zahnarzt", speech(input(minute = 23 * 60, appointmentInMs = 600_000, sessionMs = 9_000_000)))
        // An appointment 20 minutes away is not due yet.
        assertEquals("nothing due", speech(input(appointmentInMs = 20 * 60_000)))
        // 9 000 000 ms is 150 minutes, spoken as "2 Std 30 Min".
        assertEquals("Du sitzt schon 2 Std 30 Min, kurze Pause?", speech(input(sessionMs = 9_000_000)))
        assertEquals("quiet hours", speech(input(minute = 23 * 60, sessionMs = 9_000_000)))
        // The same session hint is held back while the state is TRÄUMEND.
        assertEquals("resting", speech(input(sessionMs = 9_000_000, state = CompanionState.TRÄUMEND)))
        assertEquals("Regen", speech(input(weather = WeatherHintData(70, 1, "Regen"))))
        // Changing the second WeatherHintData value from 1 to 3 turns the rain hint off.
        assertEquals("nothing due", speech(input(weather = WeatherHintData(70, 3, "Regen"))))
    }

    @Test
    fun spokenHintsCoolDownAndFillTheHourlyBudget() {
        val stats = HintStats()
        val pause = AutonomyPolicy.decide(input(sessionMs = 9_000_000), AutonomyConfig(), stats).hint!!
        stats.noteSpoken(pause)
        // Once spoken, the pause hint is cooling down and is not offered again.
        assertEquals("nothing due", speech(input(sessionMs = 9_000_000), stats))
        val appointment = AutonomyPolicy.decide(input(appointmentInMs = 600_000), AutonomyConfig(), stats).hint!!
        stats.noteSpoken(appointment)
        assertEquals("nothing due", speech(input(appointmentInMs = 600_000), stats))
        stats.noteSpoken(Hint(HintCategory.OBSERVATION, "x", now, "obs:x"))
        // With three hints spoken, the hourly budget is used up, so even the new rain hint is
        // refused.
        assertEquals("hourly budget", speech(input(weather = WeatherHintData(70, 1, "Regen")), stats))
    }

    @Test
    fun theCompanionDozesOffWakesAndSpeaksByItsRules() {
        fun step(snapshot: CompanionSnapshot, event: BehaviorEvent) = BehaviorRules.next(snapshot, event)
        val awake = CompanionSnapshot(CompanionState.WACH, 0, 0)
        // WACH holds at 299 999 ms and turns TRÄUMEND with TIMEOUT at 300 000 ms; a tick at 900
        // 000 ms brings SCHLAFEND with a TIRED mood.
        assertEquals(CompanionState.WACH, step(awake, BehaviorEvent.Tick(299_999)).snapshot.state)
        val dreaming = step(awake, BehaviorEvent.Tick(300_000))
        assertEquals(CompanionState.TRÄUMEND to WakeTrigger.TIMEOUT, dreaming.snapshot.state to dreaming.transition)
        val asleep = step(dreaming.snapshot, BehaviorEvent.Tick(900_000)).snapshot
        assertEquals(CompanionState.SCHLAFEND to Mood.TIRED, asleep.state to asleep.mood)

        // STILL motion leaves the sleeping snapshot unchanged, while MOTION wakes it.
        assertEquals(asleep, step(asleep, BehaviorEvent.Motion(901_000, MotionState.STILL)).snapshot)
        val woken = step(asleep, BehaviorEvent.Motion(902_000, MotionState.MOTION))
        assertEquals(CompanionState.WACH to WakeTrigger.MOTION, woken.snapshot.state to woken.transition)
        val called = step(woken.snapshot, BehaviorEvent.WakeWord(903_000))
        assertEquals(CompanionState.AUFMERKSAM to WakeTrigger.WAKE_WORD, called.snapshot.state to called.transition)
        // AUFMERKSAM, entered at 903 000 ms, is back to WACH by the 923 000 ms tick, 20 s later,
        // with no transition reported.
        val settled = step(called.snapshot, BehaviorEvent.Tick(923_000))
        assertEquals(CompanionState.WACH, settled.snapshot.state)
        assertNull(settled.transition)

        val ritual = step(settled.snapshot, BehaviorEvent.Ritual(930_000, "feierabend")).snapshot
        assertTrue(ritual.speaking)
        // While a ritual speaks, even a tick at 2 000 000 ms changes nothing; RitualDone ends the
        // speaking.
        assertEquals(ritual, step(ritual, BehaviorEvent.Tick(2_000_000)).snapshot)
        assertFalse(step(ritual, BehaviorEvent.RitualDone(931_000)).snapshot.speaking)
        // An alarm takes over during a ritual, and AlarmDone sets the reason to DISMISSED.
        val alarm = step(ritual, BehaviorEvent.Alarm(932_000, "Tee")).snapshot
        assertEquals(CompanionState.ALARM, alarm.state)
        assertEquals(WakeTrigger.DISMISSED, step(alarm, BehaviorEvent.AlarmDone(933_000)).snapshot.reason)
    }

    @Test
    fun ritualsFireInTheirWindowsOncePerDay() = runBlocking {
        // 2026-12-16 is a Wednesday, 2026-12-19 a Saturday.
        fun at(day: Int, hour: Int) = ZonedDateTime.of(2026, 12, day, hour, 0, 0, 0, ZoneId.of("Europe/Rome"))
        var time = at(16, 7)
        // The context returns fixed texts, and appointment gives tomorrow's or today's entry
        // depending on its flag.
        val context = SimpleRitualContext(
            now = { time },
            weather = { "3°, Nebel" },
            appointment = { tomorrow -> if (tomorrow) "Zahnarzt morgen 09:00" else "Team 10:00" },
            todo = { "Milch" },
            todoCount = { 1 },
        )
        val ledger = RitualLedger()
        // Each ritual that fires is marked in the ledger for the current date, which is what
        // blocks a second firing that day.
        suspend fun fire(signals: RitualSignals) =
            RitualScheduler.evaluate(signals, context, ledger)?.also { ledger.mark(it.ritual, time.toLocalDate(), 0) }

        // At 07:00, returning after 150 minutes away fires nothing, while simple presence gives
        // the morning greeting.
        assertNull("morning waits for its greeting", fire(RitualSignals(returnedAfterAbsence = true, absenceMinutes = 150)))
        assertEquals("Guten Morgen! 3°, Nebel. Heute: Team 10:00. Eine offene Aufgabe wartet.", fire(RitualSignals(present = true))?.speech)
        assertNull(fire(RitualSignals(present = true)))
        time = at(16, 14)
        // At 14:00 the return greeting fires, naming today's appointment.
        assertEquals("Da bist du ja wieder. Team 10:00.", fire(RitualSignals(returnedAfterAbsence = true, absenceMinutes = 150))?.speech)
        time = at(16, 18)
        assertEquals("Gut geschafft? Eine Sache ist noch offen. Danach: Team 10:00.", fire(RitualSignals(stoodUp = true))?.speech)
        // At 18:00 on the Wednesday, standing up gives the end-of-work line, and night mode gives
        // the good-night line with tomorrow's appointment.
        assertEquals("Gute Nacht. Morgen zuerst: Zahnarzt morgen 09:00.", fire(RitualSignals(nightModeStarted = true))?.speech)
        time = at(19, 18)
        assertNull("no end of work on a Saturday", fire(RitualSignals(stoodUp = true)))
    }

    @Test
    fun moodFollowsHeatFailureBusynessAndTheHour() {
        // The hour is turned into minutes since midnight, for example 21 → 1 260.
        fun mood(base: Mood = Mood.CONTENT, hour: Int = 12, night: Boolean = false, taps: Int = 0, thermal: Int = 0, failed: Boolean = false) =
            MoodPolicy.resolve(base, MoodSignals(hour * 60, night, taps, thermal, failed))
        assertEquals(Mood.CONTENT, mood())
        // Heat level 3 with a failure gives TIRED, a failure at 23:00 gives ANNOYED, and 6 taps
        // give ANNOYED where 5 do not.
        assertEquals(Mood.TIRED, mood(thermal = 3, failed = true))
        assertEquals(Mood.ANNOYED, mood(failed = true, hour = 23))
        assertEquals(Mood.ANNOYED, mood(taps = 6))
        assertEquals(Mood.CONTENT, mood(taps = 5))
        assertEquals(Mood.TIRED, mood(Mood.EXCITED, hour = 5))
        assertEquals(Mood.TIRED, mood(Mood.EXCITED, night = true))
        assertEquals(Mood.TIRED, mood(hour = 21))
        // EXCITED turns TIRED at 05:00 or in night mode but holds at 21:00, where CONTENT turns
        // TIRED.
        assertEquals(Mood.EXCITED, mood(Mood.EXCITED, hour = 21))
    }

    @Test
    fun complimentsArePraiseWithoutNegation() {
        assertTrue(ComplimentDetector.isCompliment("Danke, du bist toll"))
        assertTrue(ComplimentDetector.isCompliment("that was AWESOME"))
        // "keinesfalls schlecht" plus "super" still counts as praise, while "nicht toll" does not,
        // and a blank string is false.
        assertTrue(ComplimentDetector.isCompliment("keinesfalls schlecht, super"))
        assertFalse(ComplimentDetector.isCompliment("das war nicht toll"))
        assertFalse(ComplimentDetector.isCompliment("wie spät ist es"))
        assertFalse(ComplimentDetector.isCompliment("  "))
    }
}
