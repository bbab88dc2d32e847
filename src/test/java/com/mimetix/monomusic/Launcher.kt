package com.mimetix.monomusic

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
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
 * store stand-in over the folder -Dmusic.dir and the playback service bound, grants the audio permission unless -Dgrant=false, runs the
 * main looper for -Dseconds (default 8), writes a PNG of the window to -Dscreenshot and prints the texts on
 * screen.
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
        if (System.getProperty("grant") != "false") {
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat((System.getProperty("seconds")?.toInt() ?: 8) * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val shot = File(System.getProperty("screenshot") ?: "screenshot.png")
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${shot.absolutePath}")
        composeRoots(view).forEach { root -> texts(root.semanticsOwner.rootSemanticsNode).forEach(::println) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
