package com.mimetix.monomusic.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.logging.Level
import java.util.logging.Logger
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment

/**
 * Stand-in for the device's media store, a host facility that Robolectric does not have. The start and
 * the tests register it for MediaStore's authority over one folder. Every query of the audio collection
 * rescans that folder and computes each row from its file: name, size and modified time from the file
 * system, tags, duration and format from jaudiotagger. The rows sit in an in-memory SQLite table, so the
 * caller's projection, selection, arguments and sort order work as they do in SQL. Audio files and the
 * albums' embedded covers (albumart/ALBUM_ID) open read-only.
 */
class FolderMediaStore : ContentProvider() {
    lateinit var folder: File
    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL(
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, artist TEXT," +
                    " album TEXT, album_id INTEGER, artist_id INTEGER, duration INTEGER, _size INTEGER, date_modified INTEGER," +
                    " date_added INTEGER, mime_type TEXT, is_music INTEGER, bitrate INTEGER, samplerate INTEGER," +
                    " bits_per_sample INTEGER, track INTEGER, year INTEGER, relative_path TEXT, bucket_display_name TEXT)"
            )
        }
    }
    private val ids = mutableMapOf<String, Long>()
    private val covers = mutableMapOf<Long, ByteArray>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? {
        rescan()
        val idSelection = if (uri.pathSegments.lastOrNull()?.toLongOrNull() != null) "_id = ${ContentUris.parseId(uri)}" else null
        val where = listOfNotNull(idSelection, selection?.takeIf { it.isNotBlank() }?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
        return db.query("audio", projection, where, args, null, null, sortOrder)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        val file = if (uri.pathSegments.contains("albumart")) {
            val bytes = covers[id] ?: throw FileNotFoundException("no cover for album $id")
            File.createTempFile("albumart", ".img").apply { writeBytes(bytes); deleteOnExit() }
        } else {
            db.rawQuery("SELECT _data FROM audio WHERE _id = ?", arrayOf(id.toString())).use {
                if (it.moveToFirst()) File(it.getString(0)) else throw FileNotFoundException(uri.toString())
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? =
        db.rawQuery("SELECT mime_type FROM audio WHERE _id = ?", arrayOf(ContentUris.parseId(uri).toString())).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /** Recomputes the table from the folder's audio files. */
    @Synchronized
    fun rescan() {
        db.delete("audio", null, null)
        folder.walkTopDown().filter { it.isFile && it.extension.lowercase() in MIME_TYPES }.sortedBy { it.path }.forEach { file ->
            val id = ids.getOrPut(file.absolutePath) { ids.size + 1L }
            val audio = runCatching { AudioFileIO.read(file) }.getOrNull()
            val tag = audio?.tag
            fun field(key: FieldKey) = tag?.let { runCatching { it.getFirst(key) }.getOrNull() }?.takeIf { it.isNotBlank() }
            val album = field(FieldKey.ALBUM)
            val albumId = 1000L + (album ?: "<unknown>").hashCode().toLong().and(0xffff)
            tag?.firstArtwork?.binaryData?.let { covers.putIfAbsent(albumId, it) }
            val header = audio?.audioHeader
            db.insert("audio", null, ContentValues().apply {
                put("_id", id)
                put("_data", file.absolutePath)
                put("_display_name", file.name)
                put("title", field(FieldKey.TITLE) ?: file.nameWithoutExtension)
                put("artist", field(FieldKey.ARTIST) ?: MediaStore.UNKNOWN_STRING)
                put("album", album ?: folder.name)
                put("album_id", albumId)
                put("artist_id", (field(FieldKey.ARTIST) ?: "").hashCode().toLong().and(0xffff))
                put("duration", ((header?.preciseTrackLength ?: 0.0) * 1000).toLong())
                put("_size", file.length())
                put("date_modified", file.lastModified() / 1000)
                put("date_added", file.lastModified() / 1000)
                put("mime_type", MIME_TYPES[file.extension.lowercase()])
                put("is_music", 1)
                put("bitrate", (header?.bitRateAsNumber ?: 0L) * 1000)
                put("samplerate", header?.sampleRateAsNumber ?: 0)
                put("bits_per_sample", header?.bitsPerSample ?: 0)
                put("track", field(FieldKey.TRACK)?.toIntOrNull() ?: 0)
                put("year", field(FieldKey.YEAR)?.take(4)?.toIntOrNull() ?: 0)
                put("relative_path", file.parentFile!!.relativeTo(folder.parentFile ?: folder).path + "/")
                put("bucket_display_name", file.parentFile!!.name)
            })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        // Held here: java.util.logging keeps loggers weakly, and a collected one forgets its level.
        private val tagLogger = Logger.getLogger("org.jaudiotagger")
        private val MIME_TYPES = mapOf(
            "mp3" to "audio/mpeg", "flac" to "audio/flac", "wav" to "audio/x-wav", "m4a" to "audio/mp4",
            "ogg" to "audio/ogg", "dsf" to "audio/x-dsf", "dff" to "audio/x-dff"
        )

        /**
         * Registers a media store over [folder] for MediaStore's authority in the running Robolectric app;
         * the folder is also the device's external storage, which Robolectric leaves without a volume.
         */
        fun register(folder: File): FolderMediaStore {
            tagLogger.level = Level.OFF
            ShadowEnvironment.setExternalStorageDirectory(folder.toPath())
            ShadowEnvironment.addExternalDir(folder.path)
            return Robolectric.setupContentProvider(FolderMediaStore::class.java, MediaStore.AUTHORITY).also { it.folder = folder }
        }
    }
}
