/*
 * Checks, under Robolectric, that each SettingsRepository setter lands in its own field of the
 * settings flow when the repository sits on a real preferences DataStore file in a temporary
 * folder. It also checks that reset() restores the CompanionSettings defaults while keeping the
 * onboarding flag. The store runs on a scope the test owns and cancels after each test, so no
 * store coroutine outlives it.
 */
package ai.openclaw.companion.state

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    @get:Rule val folder = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun stop() = scope.cancel()

    private fun repository(file: File) =
        SettingsRepository(PreferenceDataStoreFactory.create(scope = scope) { file })

    @Test
    fun settersWriteTheFieldTheyNameAndTheStoreKeepsThem() = runBlocking {
        val file = File(folder.root, "settings.preferences_pb")
        val repo = repository(file)
        repo.setBrightness(BrightnessMode.entries.last())
        // Minutes after midnight: 23:00 to 06:00, a range that crosses midnight.
        repo.setNightRange(23 * 60, 6 * 60)
        repo.setNightMode(false)
        repo.setReconnect(ReconnectMode.MANUAL)
        repo.setAutonomyQuietRange(21 * 60, 8 * 60)
        repo.setReconnectIntervalSeconds(120)
        repo.setOnboardingCompleted(true)

        val s = repo.settings.first()
        assertEquals(BrightnessMode.entries.last(), s.brightness)
        assertEquals(23 * 60 to 6 * 60, s.nightStartMinute to s.nightEndMinute)
        assertEquals(false, s.nightModeEnabled)
        assertEquals(ReconnectMode.MANUAL, s.reconnect)
        assertEquals(21 * 60 to 8 * 60, s.autonomyQuietFromMinute to s.autonomyQuietUntilMinute)
        assertEquals(120, s.reconnectIntervalSeconds)

        repo.reset()
        val reset = repo.current()
        // Onboarding was set true before the reset, so the expected value is the defaults with
        // only that flag kept.
        assertEquals(CompanionSettings().copy(onboardingCompleted = true), reset)
        assertTrue(file.exists())
    }
}
