/*
 * Robolectric checks that the generated R ids resolve to this app's strings, theme, colours and
 * launcher images, and that the merged manifest declares the wake-word service, the boot receiver
 * as its only receiver, and the app theme.
 */
package ai.openclaw.companion

import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun rJavaIdsResolveToTheAppsResources() {
        assertEquals("OpenClaw Companion", context.getString(R.string.app_name))
        assertEquals("ai.openclaw.companion:style/Theme.OpenClawCompanion",
            context.resources.getResourceName(R.style.Theme_OpenClawCompanion))
        // Opaque black as a signed int; transparent is all zero bits.
        assertEquals(0xFF000000.toInt(), context.getColor(R.color.black))
        assertEquals(0, context.getColor(R.color.transparent))
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher))
        assertNotNull(context.getDrawable(R.drawable.ic_launcher_foreground))
    }

    @Test
    fun manifestDeclaresTheAppsComponents() {
        // Without these flags the services and receivers arrays are left null and the !! below
        // would throw.
        val info = context.packageManager.getPackageInfo(context.packageName,
            PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS)
        assertTrue(info.services!!.any { it.name == "ai.openclaw.companion.voice.WakeWordService" })
        // An exact list, so any added or renamed receiver fails this check.
        assertEquals(listOf("ai.openclaw.companion.voice.BootReceiver"), info.receivers!!.map { it.name })
        assertEquals(R.style.Theme_OpenClawCompanion, info.applicationInfo!!.theme)
    }
}
