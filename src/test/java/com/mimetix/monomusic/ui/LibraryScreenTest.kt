package com.mimetix.monomusic.ui

import android.Manifest
import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mimetix.monomusic.MainActivity
import com.mimetix.monomusic.TestLibrary
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.SortOption
import com.mimetix.monomusic.data.toSong
import com.mimetix.monomusic.player.MusicCacheManager
import com.mimetix.monomusic.player.PlaybackService
import com.mimetix.monomusic.stubs.BoundServices
import com.mimetix.monomusic.stubs.FolderMediaStore
import com.mimetix.monomusic.stubs.PacedAudioTrack
import com.mimetix.monomusic.stubs.RawPcmDecoder
import com.mimetix.monomusic.utils.SettingsManager
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Library screen as a user drives it in the running app, on a library scanned from a folder. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
class LibraryScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private var playback: PlaybackService? = null

    @After
    fun closeDatabase() {
        playback?.onDestroy()
        TestLibrary.resetDatabase()
    }

    private fun copy(name: String, dir: File, as_: String, title: String? = null) = TestLibrary.fixture(name, dir, as_).also { file ->
        if (title != null) AudioFileIO.read(file).apply { tag.setField(FieldKey.TITLE, title); commit() }
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun shown(vararg titles: String) = titles.forEach(::waitFor)
    private fun hidden(vararg titles: String) = titles.forEach(::waitGone)
    private fun text(text: String): SemanticsNodeInteraction = compose.onAllNodesWithText(text).onFirst()
    private fun inOrder(vararg titles: String) = titles.map { t ->
        compose.onAllNodesWithText(t).fetchSemanticsNodes().firstOrNull()?.positionInRoot?.y ?: return false
    }.zipWithNext().all { (a, b) -> a < b }
    private fun chip(label: String) = compose.onAllNodes(hasText(label) and isSelectable()).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    @Test
    fun browseFilterSearchFavouriteBlacklistAndEditSongs() {
        val dir = Files.createTempDirectory("music").toFile()
        copy("alpha.mp3", dir, "one/alpha.mp3")
        copy("alpha.mp3", dir, "one/avocado.mp3", "Avocado")
        copy("beta.flac", dir, "two/beta.flac")
        copy("beta.flac", dir, "two/cherry.flac", "Cherry")
        listOf("one/alpha.mp3", "one/avocado.mp3", "two/beta.flac", "two/cherry.flac").forEachIndexed { i, name ->
            File(dir, name).setLastModified(1_700_000_000_000L + i * 60_000L)
        }
        FolderMediaStore.register(dir)
        SettingsManager.sortOption = SortOption.TITLE
        SettingsManager.setMinScanDuration(1000)
        SettingsManager.setStartInPlayer(false)
        SettingsManager.setMinScanSize(1000)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        runBlocking { AppDatabase.getDatabase(app).let { MusicRepository(app, it.songDao(), it).loadLocalMusic {} } }
        playback = BoundServices.start(PlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        val scenario = ActivityScenario.launch(MainActivity::class.java)

        chip("音乐库")
        shown("Alpha", "Avocado", "Beta", "Cherry")
        lateinit var library: LibraryViewModel
        lateinit var music: MusicViewModel
        scenario.onActivity { library = ViewModelProvider(it)[LibraryViewModel::class.java]; music = ViewModelProvider(it)[MusicViewModel::class.java] }
        // The letter index (fast scroll) follows the scanned library.
        compose.waitUntil(20_000) { library.alphabetIndex.value.keys.containsAll(listOf("A", "B", "C")) }

        // Newest first, then by title again.
        text("歌名").performClick(); text("按添加时间").performClick()
        compose.waitUntil(20_000) { inOrder("Cherry", "Beta", "Avocado", "Alpha") }
        text("时间").performClick(); text("按歌曲名称").performClick()
        compose.waitUntil(20_000) { inOrder("Alpha", "Avocado", "Beta", "Cherry") }

        // Favourites before any: no songs and no play button.
        chip("收藏")
        hidden("Alpha", "Beta")
        assertTrue(compose.onAllNodesWithText("播放 (", substring = true).fetchSemanticsNodes().isEmpty())

        // High quality keeps the FLAC files; title sort vs newest first.
        chip("高品质")
        hidden("Alpha", "Avocado")
        shown("Beta", "Cherry")
        chip("全部")
        shown("Alpha")

        // Search narrows the list.
        compose.onNode(hasSetTextAction()).performTextReplacement("avo")
        hidden("Alpha", "Beta", "Cherry")
        shown("Avocado")
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        shown("Alpha", "Cherry")

        // Artists, albums and folders open to their songs.
        chip("歌手"); text("Bob").performClick()
        shown("Beta", "Cherry"); hidden("Alpha")
        chip("专辑"); text("First").performClick()
        shown("Alpha", "Avocado"); hidden("Beta")
        chip("文件夹"); text("two").performClick()
        shown("Beta", "Cherry"); hidden("Alpha")
        chip("全部")
        shown("Alpha")

        // A right swipe favourites a song; it then shows under the favourites filter.
        chip("歌曲")
        shown("Beta")
        text("Beta").performTouchInput { swipe(Offset(10f, centerY), Offset(510f, centerY), 300) }
        chip("收藏")
        shown("Beta"); hidden("Alpha")
        text("播放 (1)").assertExists()
        chip("全部")

        // Blacklisting from the options sheet hides the song; restoring brings it back.
        compose.onAllNodesWithContentDescription("更多")[0].performClick()
        text("屏蔽此歌曲").performClick()
        hidden("Alpha")
        val alphaId = runBlocking { AppDatabase.getDatabase(app).songDao().getAllSongsOnce().first { it.title == "Alpha" }.id }
        library.restoreSongsFromBlacklist(listOf(alphaId))
        shown("Alpha")

        // Edited metadata (as the edit dialog saves it) shows in the list; the picked cover and lyrics files are copied in.
        val cover = File(dir, "pic.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val lyrics = File(dir, "a.lrc").apply { writeText("[00:01.00]hello") }
        val alpha = runBlocking { AppDatabase.getDatabase(app).songDao().getSongById(alphaId)!! }
        music.updateSongMetadata(alpha.toSong(), "Aurora", "Ann", "First", Uri.fromFile(cover).toString(), null, Uri.fromFile(lyrics).toString())
        shown("Aurora"); hidden("Alpha")
        val stored = runBlocking { AppDatabase.getDatabase(app).songDao().getSongById(alphaId)!! }
        assertEquals("[00:01.00]hello", stored.customLyrics)
        assertEquals(listOf<Byte>(1, 2, 3), File(Uri.parse(stored.customCoverUri).path!!).readBytes().toList())
        scenario.close()
    }

    /** Runs the main looper on the clock (the paced audio output and the player's delayed work need time to pass) until [done]. */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Taps a bottom bar destination; the app ignores taps on the content for 300 ms after. */
    private fun navigate(label: String) {
        chip(label)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** Scrolls the settings list to the row with [label] and taps it. */
    private fun settingsRow(label: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        text(label).performClick()
    }

    @Test
    @Config(shadows = [PacedAudioTrack::class])
    fun rescanBlacklistPlaylistsAndPlayAllOnFilter() {
        val dir = Files.createTempDirectory("music").toFile()
        listOf("one/Amber", "two/Birch", "two/Cedar").forEach { TestLibrary.wav(File(dir, "$it.wav").apply { parentFile.mkdirs() }, 5.0) }
        (10..39).forEach { TestLibrary.wav(File(dir, "three/Zinc $it.wav"), 1.5) }
        RawPcmDecoder.install()
        MusicCacheManager.release()
        FolderMediaStore.register(dir)
        SettingsManager.sortOption = SortOption.TITLE
        SettingsManager.setMinScanDuration(1000)
        SettingsManager.setMinScanSize(1000)
        SettingsManager.setStartInPlayer(false)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        playback = BoundServices.start(PlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var library: LibraryViewModel
        lateinit var music: MusicViewModel
        scenario.onActivity { library = ViewModelProvider(it)[LibraryViewModel::class.java]; music = ViewModelProvider(it)[MusicViewModel::class.java] }
        val player = playback!!.sessions.single().player
        fun queue() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaMetadata.title.toString() }
        fun playing(vararg titles: String) = await("playing ${titles.toList()}") {
            music.currentPlaylist.value.map { it.title } == titles.toList() && queue() == titles.toList() && player.isPlaying
        }

        // The library starts empty; the rescan in the settings fills it.
        navigate("设置")
        settingsRow("重新扫描曲库")
        navigate("音乐库")
        shown("Amber", "Birch", "Cedar")

        // A drag on the letter strip jumps to the songs under that letter, and back (the strip ignores a
        // touch within 100 ms of the last one, on the looper's clock).
        fun dragOn(letter: String) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.onNodeWithText(letter).performTouchInput { down(center); moveBy(Offset(0f, 40f)); up() }
        }
        waitFor("Z")
        dragOn("Z")
        shown("Zinc 10"); hidden("Amber")
        dragOn("A")
        shown("Amber"); hidden("Zinc 39")

        // A song blacklisted from its options sheet leaves the list, shows in the settings' blacklist, and comes back when restored there.
        compose.onAllNodesWithContentDescription("更多")[0].performClick()
        text("屏蔽此歌曲").performClick()
        hidden("Amber")
        navigate("设置")
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Amber")) }.isSuccess }
        settingsRow("恢复")
        hidden("Amber")
        navigate("音乐库")
        shown("Amber")

        // Two selected songs go into a playlist from the add-to-playlist sheet; it is renamed, played and deleted.
        // The playlist is created and renamed as its dialogs save them: an open dialog's text field
        // never lets the test clock go idle.
        library.createPlaylist("Road")
        text("Amber").performTouchInput { longClick() }
        text("Cedar").performClick()
        waitFor("已选 2 首")
        compose.onNodeWithText("加入歌单 (2)", useUnmergedTree = true).performClick()
        waitFor("Road")
        text("Road").performClick()
        hidden("已选 2 首")
        chip("歌单")
        shown("Road")
        library.renamePlaylist(library.playlists.value.single { it.name == "Road" }.id, "Trip")
        shown("Trip")
        text("Trip").performClick()
        waitFor("全部播放")
        text("全部播放").performClick()
        playing("Amber", "Cedar")
        chip("歌曲"); chip("歌单")
        text("Trip").performTouchInput { longClick() }
        waitFor("删除歌单")
        text("删除歌单").performClick()
        text("删除").performClick()
        hidden("Trip")
        chip("歌曲")

        // Play all with no favourites plays nothing; on a folder it plays exactly that folder's songs.
        chip("收藏")
        hidden("Amber", "Birch")
        library.playAllInContext(false, music)
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        assertEquals(listOf("Amber", "Cedar"), queue())
        assertEquals(listOf("Amber", "Cedar"), music.currentPlaylist.value.map { it.title })
        chip("文件夹"); shown("two"); text("two").performClick()
        shown("Birch", "Cedar"); hidden("Amber")
        text("播放 (2)").performClick()
        playing("Birch", "Cedar")
        scenario.close()
    }
}
