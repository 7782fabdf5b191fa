package ai.openclaw.companion

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PermissionTest {
    /**
     * Covers the camera hint's two paths. When Android would show a rationale, tapping the hint
     * asks for the camera, and a grant clears the hint. When the camera was never asked for, the
     * hint asks. A denial without a rationale turns it into the locked text, whose tap opens the
     * app's system settings page. Both tests give the host a front camera so that the hint appears
     * at all.
     */
    @Test
    fun aDeniedCameraShowsItsHintWhoseTapAsksAndAGrantClearsIt() {
        val app = ApplicationProvider.getApplicationContext<CompanionApp>()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        // Puts the permission in the state where the system would show a rationale, which selects
        // the hint that begins with the text below.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val robot = AppRobot.start(onboarded = true)
        val hint = "Ich brauche die Kamera, um dich zu sehen."
        robot.until("showed the blind hint") { texts().any { it.startsWith(hint) } }

        // The hint may continue past this prefix, so the full text on screen is what gets tapped.
        robot.tap(robot.texts().first { it.startsWith(hint) })
        val request = shadowOf(robot.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric records the request but does not answer it, so the grant is delivered to the
        // activity by hand with the recorded request code.
        robot.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        robot.until("cleared the hint") { texts().none { it.startsWith(hint) } }
    }

    @Test
    fun aCameraNeverAskedForIsAskedAndOnlyOneRefusedForGoodSendsToTheSettings() {
        val app = ApplicationProvider.getApplicationContext<CompanionApp>()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        val robot = AppRobot.start(onboarded = true)
        robot.until("showed the blind hint") { shows("Kamera ist nicht erlaubt.") }

        robot.tap("Kamera ist nicht erlaubt.")
        val request = shadowOf(robot.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // A denial while no rationale is set leaves the camera treated as refused for good.
        robot.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val locked = "Kamera ist gesperrt. Öffne die App-Einstellungen → Berechtigungen → Kamera."
        robot.until("said the camera is locked") { shows(locked) }
        robot.tap(locked)
        // The tap must have started the app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
