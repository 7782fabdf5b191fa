/*
 * Pins the settings rules that run without a device: SettingsValidation's trims, defaults and
 * clamps, and the SettingsCodec round trip through an in-memory Preferences object. It also pins
 * the night window that decides standby, checked both on CompanionSettings and on StandbyPolicy at
 * a fixed UTC instant.
 */
package ai.openclaw.companion.state

import ai.openclaw.companion.widgets.StandbyPolicy
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsRulesTest {
    @Test
    fun validationNormalisesWhatIsStored() {
        // Inner runs of spaces collapse to one and the ends are trimmed; blank input gets the
        // default name, and 30 characters are cut to 24.
        assertEquals("Herr Max", SettingsValidation.name("  Herr   Max "))
        assertEquals("Companion", SettingsValidation.name("   "))
        assertEquals(24, SettingsValidation.name("x".repeat(30)).length)
        assertEquals("Hey Companion", SettingsValidation.wakePhrase(""))
        assertTrue(SettingsValidation.isGatewayUrlValid(""))
        assertTrue(SettingsValidation.isGatewayUrlValid("wss://gw.example:443/ws"))
        // An empty URL passes, an https URL does not, and neither does a ws URL with no host.
        assertFalse(SettingsValidation.isGatewayUrlValid("https://gw.example"))
        assertFalse(SettingsValidation.isGatewayUrlValid("ws:///path"))
        assertEquals(5, SettingsValidation.reconnectInterval(1))
        assertEquals(600, SettingsValidation.reconnectInterval(9_999))
        // Minute -1 wraps to 23:59; "7:5" parses as 7 × 60 + 5 = 425, and 24:00 is out of range.
        assertEquals("23:59", SettingsValidation.formatClock(-1))
        assertEquals(425, SettingsValidation.parseClock("7:5"))
        assertNull(SettingsValidation.parseClock("24:00"))
    }

    @Test
    fun codecRoundTripsEverySettingAndFallsBackOnUnknownValues() {
        val settings = CompanionSettings(
            name = "Herr Max", moodsEnabled = false, disabledHintCategories = setOf("weather", "pause"),
            brightness = BrightnessMode.NIGHT, nightStartMinute = 60, reconnect = ReconnectMode.MANUAL,
            screenTimeout = ScreenTimeout.entries.last(), cameraWidget = false, onboardingCompleted = true,
        )
        val prefs = mutablePreferencesOf()
        SettingsCodec.write(prefs, settings)
        assertEquals(settings, SettingsCodec.read(prefs))

        // An unknown stored mode name reads back as AUTO instead of failing the whole read.
        prefs[stringPreferencesKey("reconnect_mode")] = "SOMETIMES"
        assertEquals(ReconnectMode.AUTO, SettingsCodec.read(prefs).reconnect)
        assertEquals(CompanionSettings(), SettingsCodec.read(mutablePreferencesOf()))
    }

    @Test
    fun nightWindowAndStandbyClock() {
        // Night runs 22:00 to 07:00 across midnight: 23:00 and 06:00 are inside and 07:00 is not,
        // so the end minute is exclusive.
        val night = CompanionSettings(nightStartMinute = 22 * 60, nightEndMinute = 7 * 60)
        assertTrue(night.isNightTime(23 * 60))
        assertTrue(night.isNightTime(6 * 60))
        assertFalse(night.isNightTime(7 * 60))
        assertFalse(night.copy(nightModeEnabled = false).isNightTime(23 * 60))
        // A start equal to the end makes an empty window, not a whole day.
        assertFalse(night.copy(nightEndMinute = 22 * 60).isNightTime(22 * 60))

        assertTrue(StandbyFace.clockVisible(night, 12 * 60, sleeping = true))
        assertFalse(StandbyFace.clockVisible(night.copy(alwaysOn = false), 23 * 60, sleeping = true))
        assertEquals(StandbyFace.STANDBY_BRIGHTNESS, StandbyFace.brightness(true))

        val at23 = ZonedDateTime.of(2026, 12, 16, 23, 0, 0, 0, ZoneOffset.UTC).toInstant()
        val policy = StandbyPolicy(alwaysOn = true, nightModeEnabled = true, nightStartMinute = 22 * 60, nightEndMinute = 7 * 60)
        assertTrue(policy.isStandby(at23, ZoneOffset.UTC))
        assertFalse(policy.copy(alwaysOn = false).isStandby(at23, ZoneOffset.UTC))
    }
}
