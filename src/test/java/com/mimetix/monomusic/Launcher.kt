package com.mimetix.monomusic

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.media3.session.MediaSessionService
import com.mimetix.monomusic.player.PlaybackService
import com.mimetix.monomusic.stubs.BoundServices
import com.mimetix.monomusic.stubs.FolderMediaStore
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine, run by the README's start command and left out of the test suite.
 * Robolectric is the Android host: it launches the real MusicApplication and MainActivity, with the media
 * store stand-in over the folder -Dmusic.dir and the playback service bound. With -Dgrant=true the audio
 * permission was granted before; otherwise a permission request is answered "allow", as the user would.
 * -Dclick=A,B taps the on-screen items with those texts in turn ("back" presses the back key). It runs the main looper for -Dseconds
 * (default 8) after each step, then writes a PNG of the window to -Dscreenshot and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Launcher {
    @Test
    fun start() {
        System.getProperty("music.dir")?.let { FolderMediaStore.register(File(it)) }
        BoundServices.start(PlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        val app = ApplicationProvider.getApplicationContext<Application>()
        if (System.getProperty("grant") == "true") shadowOf(app).grantPermissions(*permissions)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(activity)
        System.getProperty("click")?.split(",")?.filter { it.isNotBlank() }?.forEach { label ->
            if (label == "back") { println("back"); activity.onBackPressedDispatcher.onBackPressed(); run(activity); return@forEach }
            val labelled = windows().flatMap(::composeRoots).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
                .first { label in texts(it) }
            val node = generateSequence(labelled) { it.parent }.first { it.config.contains(SemanticsActions.OnClick) }
            println("tap: $label")
            node.config[SemanticsActions.OnClick].action?.invoke()
            run(activity)
        }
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
        windows().flatMap(::composeRoots).forEach { root -> nodes(root.semanticsOwner.rootSemanticsNode).flatMap(::texts).forEach(::println) }
    }

    private val permissions = arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)

    /** Runs the main looper for the given seconds, answering the app's permission requests "allow". */
    private fun run(activity: MainActivity) {
        repeat((System.getProperty("seconds")?.toInt() ?: 8) * 10) {
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    private var answered: Any? = null

    /** The root views of every window on screen (the activity's and its dialogs'), bottom first. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { global ->
        WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    }.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
}
