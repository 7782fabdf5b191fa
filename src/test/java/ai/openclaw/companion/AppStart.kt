package ai.openclaw.companion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import gatewaystub.GatewayStub
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the gateway stand-in beside the app, and the host's part only. Robolectric
 * runs the app from the manifest's CompanionApp and MainActivity, lets it run, and writes what the
 * screen shows (its texts and a PNG) to target/start/. Run with `mvn -B test -Pstart`.
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppStart {
    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "20").toLong()
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        // The gateway stand-in runs beside the app for the start; its setup code pairs the app.
        val gateway = GatewayStub(System.getProperty("start.gatewayPort", "18789").toInt(), false).startAndWait()
        println("start: gateway stand-in on ${gateway.url()}, setup code ${gateway.setupCode()}")
        AppRobot.host()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(seconds.toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        findComposeRoot(root)?.let { collectTexts(it.semanticsOwner.unmergedRootSemanticsNode, texts) }
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: ${texts.size} texts and a ${root.width}x${root.height} screenshot in ${out.absolutePath}")
        gateway.stop()
    }

    private fun findComposeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findComposeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun collectTexts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { collectTexts(it, out) }
    }
}
