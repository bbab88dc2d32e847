/*
 * Scans a temporary folder through FolderMediaStore with the duration, size and excluded-folder
 * filters on, then scans again after one file is deleted and another added. Tagged fixtures take
 * their titles and artists from their tags, while the untagged WAV falls back to its file name, as
 * "gamma" shows. The second scan must drop the deleted song and add the new one, and must keep the
 * favourite and the id of the song left alone.
 */
package com.mimetix.monomusic.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.mimetix.monomusic.TestLibrary
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.stubs.FolderMediaStore
import com.mimetix.monomusic.utils.SettingsManager
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalScanTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun closeDatabase() = TestLibrary.resetDatabase()

    @Test
    fun refreshMirrorsTheMediaStoreAndKeepsUserState() = runBlocking {
        val dir = Files.createTempDirectory("music").toFile()
        TestLibrary.fixture("alpha.mp3", dir)
        TestLibrary.fixture("beta.flac", dir, "sub/beta.flac")
        val gamma = TestLibrary.wav(File(dir, "gamma.wav"), 2.0)
        // 0.3 s is 26,504 bytes, over the 10,000 size floor, so only its length (300 against 1000)
        // keeps it out.
        TestLibrary.wav(File(dir, "tiny.wav"), 0.3)
        // A copy of a file that is scanned elsewhere, placed in the excluded folder, so only the
        // exclusion keeps it out.
        TestLibrary.fixture("alpha.mp3", dir, "skipped/delta.mp3")
        FolderMediaStore.register(dir)
        SettingsManager.init(context)
        SettingsManager.setScanFilter(true)
        SettingsManager.setMinScanDuration(1000)
        SettingsManager.setMinScanSize(10_000)
        SettingsManager.addExcludedFolder(File(dir, "skipped").path)
        val db = AppDatabase.getDatabase(context)
        val repository = MusicRepository(context, db.songDao(), db)

        repository.loadLocalMusic {}
        val first = repository.getAllSongsOnce().associateBy { it.title }
        assertEquals(setOf("Alpha", "Beta", "gamma"), first.keys)
        assertEquals(listOf("Ann", "First"), first.getValue("Alpha").let { listOf(it.artist, it.album) })
        assertEquals(listOf("Bob", "Second", "FLAC"), first.getValue("Beta").let { listOf(it.artist, it.album, it.format) })
        // The two fixtures and gamma each last about 2 s.
        first.values.forEach { assertTrue(it.title, it.duration in 1900..2200) }

        repository.updateFavoriteStatus(first.getValue("Alpha").id, true)
        gamma.delete()
        TestLibrary.wav(File(dir, "epsilon.wav"), 1.5)
        repository.loadLocalMusic {}
        val second = repository.getAllSongsOnce().associateBy { it.title }
        assertEquals(setOf("Alpha", "Beta", "epsilon"), second.keys)
        assertTrue(second.getValue("Alpha").isFavorite)
        assertEquals(first.getValue("Alpha").id, second.getValue("Alpha").id)
    }
}
