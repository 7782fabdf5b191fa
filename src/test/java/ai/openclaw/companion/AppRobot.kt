package ai.openclaw.companion

import ai.openclaw.companion.face.FaceCanvasView
import ai.openclaw.companion.face.FaceController
import ai.openclaw.companion.face.FaceRenderer
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives the app as a person would, through MainActivity as the manifest starts it: the
 * Robolectric host advances the clock, and the robot reads the screen's texts and taps, types
 * and presses on what it shows.
 */
class AppRobot private constructor(private var controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val app: CompanionApp get() = activity.application as CompanionApp

    /** Lets [ms] of app time pass, giving background work real time to land as well. */
    fun run(ms: Long = 1_000) {
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /** Runs the app until [done] holds, failing after 40 s of app time (and more of real time, for the network). */
    fun until(what: String, done: AppRobot.() -> Boolean) {
        repeat(400) { if (done()) return; run(100); Thread.sleep(50) }
        error("never $what; screen: ${texts()}")
    }

    private fun root(): ViewRootForTest {
        // A drawn frame, as a device's screen would show: Compose settles pending layout (the rows of
        // lazy lists) when it draws, which the host otherwise never asks of it.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        return findRoot(activity.window.decorView) ?: error("no Compose content")
    }

    private fun findRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(node: SemanticsNode = root().semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }

    fun texts(): List<String> =
        nodes().flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** What the face on screen draws now: the frame its view asks of its controller. */
    fun face(): FaceRenderer.Camera {
        fun find(v: View): FaceCanvasView? = v as? FaceCanvasView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = find(activity.window.decorView) ?: error("no face on screen")
        val controller = FaceCanvasView::class.java.getDeclaredField("controller").apply { isAccessible = true }
        return (controller.get(view) as FaceController).advance(SystemClock.uptimeMillis())
    }

    private fun node(text: String): SemanticsNode =
        nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text }
        } ?: error("\"$text\" not on screen: ${texts()}")

    /** Taps the clickable element that shows [text] (or is described by it). */
    fun tap(text: String) {
        var n: SemanticsNode? = node(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        run(500)
    }

    /** Types [value] into the first text field after [label], as a keyboard would, or pastes it. */
    fun type(label: String, value: String, paste: Boolean = false) {
        val all = nodes()
        val labelId = node(label).id
        val field = all.drop(all.indexOfFirst { it.id == labelId }).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        val steps = if (paste) listOf(value) else value.indices.map { value.substring(0, it + 1) }
        for (text in steps) {
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            run(100)
        }
    }

    /** Touches the middle of what shows [text], as a finger would (for gestures without click semantics). */
    fun touch(text: String) {
        val bounds = node(text).boundsInRoot
        press(50, x = bounds.center.x, y = bounds.center.y)
    }

    /** Presses the screen (at its centre unless given) for [holdMs], moving [dy] meanwhile. */
    fun press(holdMs: Long, dy: Float = 0f, x: Float? = null, y: Float? = null) {
        val view = activity.window.decorView
        val x = x ?: (view.width / 2f)
        val y = y ?: (view.height / 2f)
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        val steps = 5
        for (i in 1..steps) {
            run(holdMs / steps)
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / steps, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0))
        run(500)
    }

    /** Closes the activity and starts it again, as after a restart of the app's screen. */
    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        run(1_500)
    }

    companion object {
        /** Starts the app; [onboarded] stores a finished onboarding first, as on a second start. */
        fun start(onboarded: Boolean = false): AppRobot {
            if (onboarded) runBlocking {
                ApplicationProvider.getApplicationContext<CompanionApp>().gatewayConnection.companionSettings
                    .setOnboardingCompleted(true)
            }
            host()
            return AppRobot(Robolectric.buildActivity(MainActivity::class.java).setup()).apply { run(1_500) }
        }

        /** What the device does for the app at its start and Robolectric leaves to the test. */
        fun host() {
            // The manifest's content providers (ML Kit's init among them) start with the process. A
            // library's statics outlive a test's app, so a second test finds some of them started.
            val app = ApplicationProvider.getApplicationContext<Application>()
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
                @Suppress("UNCHECKED_CAST")
                runCatching { Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority) }
            }
            // Frames run as the clock advances, as on a device, instead of all at once while idle.
            ShadowChoreographer.setPaused(true)
        }
    }
}
