package com.mimetix.monomusic

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.allViews
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.mimetix.monomusic.player.PlaybackService
import com.mimetix.monomusic.stubs.BoundServices
import com.mimetix.monomusic.stubs.DeviceEqualizer
import com.mimetix.monomusic.stubs.FolderMediaStore
import com.mimetix.monomusic.stubs.HiResAudioOutput
import com.mimetix.monomusic.stubs.PacedAudioTrack
import com.mimetix.monomusic.stubs.RawPcmDecoder
import com.mimetix.monomusic.stubs.SessionAudioEffect
import com.mimetix.monomusic.utils.MusicWidgetProvider
import java.io.File
import java.net.URLConnection
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The app's start on this machine, run by the README's start command and left out of the test suite.
 * Robolectric is the Android host: it launches the real MusicApplication and MainActivity with every stand-in
 * of stubs/ (the media store over the folder -Dmusic.dir, the bound playback service, the raw PCM codec, the
 * paced and hi-res audio output, the session effects and equalizer) and a home-screen widget, and plays the
 * system's part. With -Dgrant=true the audio permission was granted before; otherwise a permission request is
 * answered "allow", as the user would. -Dopen=FILE / -Dshare=FILE start the app to open or share that file.
 * -Dupdate.url=URL sets the app's update address first. -Dclick=A,B runs the steps of [step] in turn, and the
 * main looper for -Dseconds (default 3) after each. After the last step, and at each "print", it writes a PNG
 * of the window to -Dscreenshot and prints the screen's texts and [descriptions], the toasts shown since, the
 * notifications, the activities the app started since and the widget.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [PacedAudioTrack::class, SessionAudioEffect::class, DeviceEqualizer::class])
class Launcher {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private lateinit var service: PlaybackService
    private var widgetId = 0
    private var started = 0
    private var toastsShown = 0
    private var answered: Any? = null

    @Test
    fun start() {
        // The main thread's frames come from the first display-event receiver made (ExoPlayer makes its own).
        Choreographer.getInstance()
        System.getProperty("music.dir")?.let { FolderMediaStore.register(File(it)) }
        RawPcmDecoder.install()
        HiResAudioOutput.install()
        service = BoundServices.start(PlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MusicWidgetProvider::class.java, R.layout.music_widget)
        if (System.getProperty("grant") == "true") shadowOf(app).grantPermissions(*permissions)
        System.getProperty("update.url")?.let { app.getSharedPreferences("monomusic_settings", Context.MODE_PRIVATE).edit().putString("update_url", it).commit() }
        val intent = System.getProperty("open")?.let { Intent(Intent.ACTION_VIEW, Uri.fromFile(File(it))) }
            ?: System.getProperty("share")?.let {
                Intent(Intent.ACTION_SEND).setType(URLConnection.guessContentTypeFromName(it) ?: "audio/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(it)))
            }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // From here on frames come only as the looper's clock moves, so a running animation cannot hold it.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowChoreographer.setPaused(true)
        val ms = (System.getProperty("seconds")?.toDouble() ?: 3.0) * 1000
        run(ms)
        // The comma of "at:X,Y" stays inside its step.
        val steps = System.getProperty("click")?.split(Regex("(?<!at:\\d{1,5}),"))?.filter { it.isNotBlank() }.orEmpty()
        for (step in steps) {
            println("step: $step")
            try {
                step(step)
            } catch (e: Exception) {
                println("step failed: $e")
                return print()
            }
            run(ms)
        }
        if (steps.lastOrNull() != "print") print()
    }

    /**
     * One step: "back" presses the back key, "print" prints the screen, "restart" closes the app and opens it
     * again; "long:A" long-presses A; "at:X,Y" taps pixel X,Y of the screenshot; "pick:FILE" answers the
     * app's last file picker with FILE; "type:N=text" types into the Nth text field on screen; "scroll:A"
     * scrolls lists until A shows; "swipe:A:left" (right, up, down) swipes on A; "wait:S" runs S seconds;
     * "notification:A" and "widget:A" tap a notification's action or the widget's button A; any other step
     * taps the item with that text or description.
     */
    private fun step(step: String) {
        val kind = step.substringBefore(':').takeIf { ':' in step && it in kinds }
        val arg = if (kind == null) step else step.substringAfter(':')
        when (kind) {
            null -> when (step) {
                "back" -> windows().last().let { top ->
                    top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                }
                "print" -> print()
                "restart" -> restart()
                else -> act(find(arg).second, SemanticsActions.OnClick)
            }
            "long" -> act(find(arg).second, SemanticsActions.OnLongClick)
            "at" -> windows().last().let { window ->
                val at = IntArray(2).also(window::getLocationOnScreen)
                val (x, y) = arg.split(',').map { it.trim().toFloat() }
                val down = SystemClock.uptimeMillis()
                touch(window, down, MotionEvent.ACTION_DOWN, x - at[0], y - at[1])
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                touch(window, down, MotionEvent.ACTION_UP, x - at[0], y - at[1])
            }
            // As the system's picker would: the chosen file goes back to the request that opened it.
            "pick" -> shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg))))
            "type" -> fields()[arg.substringBefore('=').toInt() - 1].config[SemanticsActions.SetText].action?.invoke(AnnotatedString(arg.substringAfter('=')))
            "scroll" -> find(arg)
            "swipe" -> find(arg.substringBeforeLast(':')).let { (window, node) -> swipe(window, node, arg.substringAfterLast(':')) }
            "wait" -> run(arg.toDouble() * 1000)
            "notification" -> send(notifications().flatMap { it.actions.orEmpty().asList() }.first { it.title == arg }.actionIntent)
            "widget" -> send(widget().allViews.first { it.contentDescription == arg }.getTag(pendingIntentTag) as PendingIntent)
        }
    }

    /** Writes the screenshot and prints the screen, the toasts shown and activities started since the last print, the notifications and the widget. */
    private fun print() {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { window ->
            val at = IntArray(2).also(window::getLocationOnScreen)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); window.draw(canvas); canvas.restore()
        }
        val shot = File(System.getProperty("screenshot") ?: "screenshot.png")
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${shot.absolutePath}")
        val lines = all().map { it.second }.filter { !it.boundsInWindow.isEmpty }.map { (texts(it) + descriptions(it).map { d -> "[$d]" }).joinToString(" ") }
        lines.filter { it.isNotEmpty() }.forEach(::println)
        // Texts under a node that clears its children's semantics.
        all(false).map { it.second }.filter { !it.boundsInWindow.isEmpty }.flatMap(::texts).filter { text -> lines.none { text in it } }.forEach(::println)
        shadowOf(app).shownToasts.drop(toastsShown).forEach { println("toast: " + ReflectionHelpers.getField<String>(Shadow.extract<ShadowToast>(it), "text")) }
        toastsShown = shadowOf(app).shownToasts.size
        notifications().map { n ->
            "notification: " + listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).joinToString(" - ") { n.extras.getCharSequence(it).toString() } +
                n.actions.orEmpty().joinToString("") { " [${it.title}]" }
        }.distinct().forEach(::println)
        // Robolectric keeps them newest first.
        generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().forEach { println("activity: " + describe(it)) }
        println("widget: " + widget().allViews.mapNotNull { (it as? TextView)?.text ?: it.contentDescription?.let { d -> "[$d]" } }.joinToString(" "))
    }

    private val permissions = arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
    private val kinds = setOf("long", "at", "pick", "type", "scroll", "swipe", "wait", "notification", "widget")
    private val pendingIntentTag = Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android")

    /** Runs the main looper for [ms] of its clock (background threads get real time too), laying out, answering the app's permission requests "allow". */
    private fun run(ms: Double) {
        repeat((ms / 100).toInt()) {
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Compose lays out on draw, and Robolectric draws no frames.
            windows().flatMap(::composeRoots).forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
            Thread.sleep(100)
        }
    }

    /** The root views of every window on screen (the activity's, its dialogs' and popups'), bottom first. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { global ->
        WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    }.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }

    /** Every semantics node on screen with its window, top window first. */
    private fun all(merged: Boolean = true): List<Pair<View, SemanticsNode>> = windows().reversed().flatMap { window ->
        composeRoots(window).flatMap { nodes(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode) }.map { window to it }
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    private fun descriptions(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The text fields on screen, top window first. */
    private fun fields() = all().map { it.second }.filter { SemanticsActions.SetText in it.config && !it.boundsInWindow.isEmpty }

    /**
     * The item on screen with [label] as its text or description, top window first (or under a node that clears
     * its children's semantics); lists are scrolled to it, vertical ones first.
     */
    private fun find(label: String): Pair<View, SemanticsNode> {
        fun shown() = listOf(true, false).firstNotNullOfOrNull { merged ->
            all(merged).firstOrNull { (_, node) -> (label in texts(node) || label in descriptions(node)) && !node.boundsInWindow.isEmpty }
        }
        shown()?.let { return it }
        // Lists only: a pager (which has page actions) would turn to another screen.
        val lists = all().map { it.second }.filter { SemanticsActions.ScrollBy in it.config && SemanticsActions.PageLeft !in it.config && SemanticsActions.PageUp !in it.config }
            .sortedBy { SemanticsProperties.VerticalScrollAxisRange !in it.config }
        for (list in lists) for (sign in listOf(1f, -1f)) {
            val vertical = SemanticsProperties.VerticalScrollAxisRange in list.config
            val range = list.config.getOrNull(if (vertical) SemanticsProperties.VerticalScrollAxisRange else SemanticsProperties.HorizontalScrollAxisRange)
            val by = sign * 0.7f * (if (vertical) list.size.height else list.size.width)
            var tries = 0
            while (tries++ < 40 && (range == null || if (sign > 0) range.value() < range.maxValue() else range.value() > 0f)) {
                list.config[SemanticsActions.ScrollBy].action?.invoke(if (vertical) 0f else by, if (vertical) by else 0f)
                run(300.0)
                shown()?.let { return it }
            }
        }
        error("nothing on screen is labelled \"$label\"")
    }

    /** Runs [action] of [node], or of the nearest node above it that has one. */
    private fun act(node: SemanticsNode, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        generateSequence(node) { it.parent }.first { action in it.config }.config[action].action?.invoke()
    }

    /** A finger drawn across [node] in [direction] over about 200 ms. */
    private fun swipe(window: View, node: SemanticsNode, direction: String) {
        val bounds = node.boundsInWindow
        val (dx, dy) = mapOf("left" to (-0.8f to 0f), "right" to (0.8f to 0f), "up" to (0f to -0.8f), "down" to (0f to 0.8f)).getValue(direction)
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, part: Float) =
            touch(window, down, action, bounds.center.x + (part - 0.5f) * dx * bounds.width, bounds.center.y + (part - 0.5f) * dy * bounds.height)
        touch(MotionEvent.ACTION_DOWN, 0f)
        (1..12).forEach { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); touch(MotionEvent.ACTION_MOVE, it / 12f) }
        touch(MotionEvent.ACTION_UP, 1f)
    }

    /** A finger's [action] at [x],[y] of [window], in a gesture that went down at [down]. */
    private fun touch(window: View, down: Long, action: Int, x: Float, y: Float) =
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { window.dispatchTouchEvent(it) }.recycle()

    /** The notifications shown, with the foreground service's. */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications + listOfNotNull(shadowOf(service).lastForegroundNotification)

    /** An activity's intent: action, type, data or stream, and a chooser's inner intent. */
    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action, intent.type, intent.data ?: intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java),
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "(" + describe(it) + ")" }
    ).joinToString(" ")

    /**
     * Closes the activity and the playback service, then opens the app again as a new process would: the
     * Application's singletons made anew, its onCreate run, the service and the activity started again.
     */
    private fun restart() {
        controller.pause().stop().destroy()
        service.onDestroy()
        ReflectionHelpers.setField(app, "injected", false)
        ReflectionHelpers.setField((app as MusicApplication).componentManager(), "component", null)
        app.onCreate()
        service = BoundServices.start(PlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun widget(): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)

    /** Delivers a PendingIntent of the notification or the widget to the playback service, as the system would (Robolectric drops the send). */
    private fun send(intent: PendingIntent) {
        service.onStartCommand(shadowOf(intent).savedIntent, 0, ++started)
    }
}
