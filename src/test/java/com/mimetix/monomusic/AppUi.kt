package com.mimetix.monomusic

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.mimetix.monomusic.player.PlaybackService
import com.mimetix.monomusic.stubs.BoundServices
import com.mimetix.monomusic.stubs.FolderMediaStore
import com.mimetix.monomusic.utils.SettingsManager
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Set-up for UI tests that start MainActivity: a music folder behind the media store stand-in, the scan
 * filter lowered so the 2 s fixtures count, the playback service bound and the audio permission granted or
 * not. Used as the outer rule, so it runs before the compose rule launches the activity.
 */
class AppUi(
    private val grant: Boolean = true,
    private val fill: (File) -> Unit = ::fixtures,
    private val prepare: AppUi.() -> Unit = {}
) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var dir: File
    private var service: PlaybackService? = null

    override fun before() {
        dir = Files.createTempDirectory("music").toFile()
        fill(dir)
        FolderMediaStore.register(dir)
        SettingsManager.init(app)
        SettingsManager.setScanFilter(true)
        SettingsManager.setMinScanDuration(1000)
        // The screens under test start on Explore; opening the player after the restore is the restore test's.
        SettingsManager.setStartInPlayer(false)
        SettingsManager.setMinScanSize(10_000)
        service = BoundServices.start(PlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        val permissions = arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        // Robolectric has no external storage volume, which Environment.isExternalStorageManager() reads.
        ShadowEnvironment.addExternalDir(File(dir, "sdcard").path)
        prepare()
    }

    override fun after() {
        // Releases the media session, whose id must be unique in this process.
        service?.onDestroy()
        TestLibrary.resetDatabase()
        dir.deleteRecursively()
    }

    companion object {
        fun fixtures(dir: File) {
            TestLibrary.fixture("alpha.mp3", dir)
            TestLibrary.fixture("beta.flac", dir, "sub/beta.flac")
        }

        /** Runs the main looper (and its clock) until [condition] holds, failing after [seconds]. */
        fun waitFor(seconds: Int = 20, what: String = "condition", condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000L
            var last: Result<Boolean>
            while (!runCatching(condition).also { last = it }.getOrDefault(false)) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" + (last.exceptionOrNull()?.let { " ($it)" } ?: "") }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
        }

        /** Lets [ms] of main-looper time pass. */
        fun pass(ms: Long) = repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }

        fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
            onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

        fun SemanticsNodeInteractionsProvider.waitText(text: String, substring: Boolean = false, seconds: Int = 20) =
            try {
                waitFor(seconds, "\"$text\"") { shows(text, substring) }
            } catch (e: IllegalStateException) {
                throw IllegalStateException(e.message + " on screen: " + screenTexts(), e)
            }

        /** The texts of every node on screen (all windows), for failure messages. */
        fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> =
            onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                    n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text } +
                        n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription).orEmpty().map { "#$it" } +
                        n.children.flatMap(::walk)
                walk(root)
            }

        fun SemanticsNodeInteractionsProvider.waitDescription(text: String, seconds: Int = 20) =
            waitFor(seconds, "description \"$text\"") {
                onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
            }
    }
}
