/*
 * Reads and writes the songs and playlists tables: flows and one-shot lists of songs, counts,
 * per-artist and per-album aggregates, and the playlist link table. Room implements the abstract
 * @Query members, while the paging methods run the same SQL constants through rawQuery, so paged
 * and one-shot results filter and sort alike. Every written insert or update goes through
 * performSuspending as a non-read-only transaction using adapters created once with the DAO.
 * "Effective" names are always COALESCE(custom field, base field), so user edits override scanned
 * tags in every filter, group and search, while the base columns keep the scanned values.
 */
package com.mimetix.monomusic.data.db

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.util.performSuspending
import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the abstract @Query members into SongDao_Impl. The concrete members run the
 * written insert/update adapters and paging sources on the database passed to the constructor.
 */
@Dao
abstract class SongDao(internal val __db: RoomDatabase) {
    /**
     * Created once per DAO and reused by every write below; each adapter is bound to one entity
     * type.
     */
    private val songIgnoreInsertAdapter = SongIgnoreInsertAdapter()
    private val songReplaceInsertAdapter = SongReplaceInsertAdapter()
    private val songUpdateAdapter = SongUpdateAdapter()
    private val playlistAbortInsertAdapter = PlaylistAbortInsertAdapter()
    private val playlistIgnoreInsertAdapter = PlaylistIgnoreInsertAdapter()
    private val playlistUpdateAdapter = PlaylistUpdateAdapter()
    private val crossRefInsertAdapter = PlaylistSongCrossRefInsertAdapter()

    // --- 歌曲流与列表 ---
    @Query("SELECT * FROM songs")
    abstract fun getAllSongs(): Flow<List<SongEntity>>

    /**
     * Snapshot of the whole table, blacklisted and unavailable rows included, unlike the Flow
     * above, which re-emits on changes.
     */
    @Query("SELECT * FROM songs")
    abstract suspend fun getAllSongsOnce(): List<SongEntity>

    /**
     * For example, sort 'TITLE' orders by COALESCE(titlePinyin, title), leaves the other CASE keys
     * null and breaks ties by id; an unknown sort string orders by id alone. An empty source list
     * expands to IN (), leaving only local rows.
     */
    @Query("SELECT * FROM songs WHERE $AVAILABLE ORDER BY $SONG_ORDER")
    abstract fun getAvailableSongsFlow(enabledSourceUrls: List<String>, sort: String): Flow<List<SongEntity>>

    /**
     * Same filter and order as getAvailableSongsFlow, read once.
     */
    @Query("SELECT * FROM songs WHERE $AVAILABLE ORDER BY $SONG_ORDER")
    abstract suspend fun getAvailableSongsOnce(enabledSourceUrls: List<String>, sort: String): List<SongEntity>

    /**
     * Shares FILTERED_SONGS with getSongsPaging. For example, with filter 'FOLDER' and folderPath
     * "/music/a", "/music/a/x.mp3" matches because its first 9 characters are "/music/a/" and the
     * rest has no slash, while "/music/a/b/y.mp3" is dropped. An empty query matches everything,
     * and an unknown filter adds no restriction.
     */
    @Query(FILTERED_SONGS)
    abstract suspend fun getSongsFiltered(
        filter: String, query: String, sort: String, folderPath: String?, artistFilter: String?,
        albumFilter: String?, remoteEnabled: Int, enabledSourceIds: List<String>
    ): List<SongEntity>

    /**
     * Emits null while no row has this id.
     */
    @Query("SELECT * FROM songs WHERE id = :id")
    abstract fun getSongFlowById(id: Long): Flow<SongEntity?>

    @Query("SELECT * FROM songs WHERE id = :id")
    abstract suspend fun getSongById(id: Long): SongEntity?

    @Query("SELECT * FROM songs WHERE id IN (:ids)")
    abstract suspend fun getSongsByIds(ids: List<Long>): List<SongEntity>

    /**
     * Matches the effective album name, so a song whose custom album differs from its scanned one
     * appears only under the custom name; path then id gives folder-and-file order.
     */
    @Query("SELECT * FROM songs WHERE isBlacklisted = 0 AND COALESCE(customAlbum, album) = :albumName ORDER BY path, id")
    abstract suspend fun getSongsInAlbum(albumName: String): List<SongEntity>

    /**
     * Pinyin sort key first, falling back to the title when no pinyin is stored.
     */
    @Query("SELECT * FROM songs WHERE isBlacklisted = 1 ORDER BY COALESCE(titlePinyin, title)")
    abstract fun getBlacklistedSongs(): Flow<List<SongEntity>>

    /**
     * RANDOM() reshuffles on every call, so repeated calls return different selections.
     */
    @Query("SELECT * FROM songs WHERE isBlacklisted = 0 AND isAvailable = 1 ORDER BY RANDOM() LIMIT :limit")
    abstract suspend fun getRandomSongs(limit: Int): List<SongEntity>

    /**
     * Newest first by file modification time, at most limit rows.
     */
    @Query("SELECT * FROM songs WHERE isBlacklisted = 0 AND isAvailable = 1 ORDER BY dateModified DESC LIMIT :limit")
    abstract suspend fun getRecentlyAdded(limit: Int): List<SongEntity>

    /**
     * Includes blacklisted and unavailable local rows.
     */
    @Query("SELECT path FROM songs WHERE isRemote = 0")
    abstract suspend fun getAllLocalPaths(): List<String>

    // --- 计数与统计 ---
    @Query("SELECT COUNT(*) FROM songs WHERE isBlacklisted = 0")
    abstract suspend fun getSongCount(): Int

    /**
     * Blacklisted songs are left out of these counts.
     */
    @Query("SELECT COUNT(*) FROM songs WHERE isBlacklisted = 0 AND isFavorite = 1")
    abstract suspend fun getFavoritesCount(): Int

    /**
     * Quality is stored as the enum name, so this string match must follow AudioQuality's names.
     */
    @Query("SELECT COUNT(*) FROM songs WHERE isBlacklisted = 0 AND quality IN ('HI_RES', 'LOSSLESS')")
    abstract suspend fun getHqCount(): Int

    /**
     * Local totals count every local row, blacklisted ones included.
     */
    @Query("SELECT COUNT(*) FROM songs WHERE isRemote = 0")
    abstract suspend fun getLocalSongCount(): Int

    /**
     * SUM over no rows is NULL, so COALESCE makes an empty library report 0.
     */
    @Query("SELECT COALESCE(SUM(size), 0) FROM songs WHERE isRemote = 0")
    abstract suspend fun getLocalTotalSize(): Long

    /**
     * quality must be the stored enum name, for example 'HI_RES'.
     */
    @Query("SELECT COUNT(*) FROM songs WHERE isRemote = 0 AND quality = :quality")
    abstract suspend fun getQualityCount(quality: String): Int

    /**
     * False both when the song is not a favourite and when no row has this id.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM songs WHERE id = :songId AND isFavorite = 1)")
    abstract suspend fun isSongFavorite(songId: Long): Boolean

    /**
     * Ties in songCount come back in no defined order.
     */
    @Query("$ARTISTS_SELECT ORDER BY songCount DESC LIMIT :limit")
    abstract suspend fun getTopArtists(limit: Int): List<ArtistAggregate>

    // --- 分页 (written paging sources over the same SQL) ---
    fun getSongsPaging(
        filter: String, query: String, sort: String, folderPath: String?, artistFilter: String?,
        albumFilter: String?, remoteEnabled: Int, enabledSourceIds: List<String>
    ): PagingSource<Int, SongEntity> = SongsPagingSource(
        rawQuery(FILTERED_SONGS, mapOf(
            "filter" to filter, "query" to query, "sort" to sort, "folderPath" to folderPath,
            "artistFilter" to artistFilter, "albumFilter" to albumFilter,
            "remoteEnabled" to remoteEnabled, "enabledSourceIds" to enabledSourceIds
        )), this, __db, "songs"
    )

    /**
     * The query string is matched against the effective artist name or its pinyin; sort
     * 'DATE_ADDED' orders by song count, largest first, and any sort ends with pinyin or name.
     */
    fun getArtistsPaging(sort: String, query: String): PagingSource<Int, ArtistAggregate> =
        ArtistsPagingSource(rawQuery(ARTISTS_PAGED, mapOf("sort" to sort, "query" to query)), this, __db, "songs")

    /**
     * Sort 'DATE_ADDED' puts the album with the newest file first, 'ARTIST' sorts by pinyin or
     * artist, and album name is always the last key.
     */
    fun getAlbumsPaging(sort: String, query: String): PagingSource<Int, AlbumAggregate> =
        AlbumsPagingSource(rawQuery(ALBUMS_PAGED, mapOf("sort" to sort, "query" to query)), this, __db, "songs")

    // --- 写入 (written adapters) ---
    suspend fun insertSongsIgnore(songs: List<SongEntity>) =
        performSuspending(__db, false, true) { songIgnoreInsertAdapter.insert(it, songs) }

    /** Replaces conflicting rows whole, custom fields included. */
    suspend fun insertSongs(songs: List<SongEntity>) =
        performSuspending(__db, false, true) { songReplaceInsertAdapter.insert(it, songs) }

    /**
     * Returns the number of rows the adapter reports as updated; rows whose id is not stored
     * change nothing.
     */
    suspend fun updateSongs(songs: List<SongEntity>): Int =
        performSuspending(__db, false, true) { songUpdateAdapter.handleMultiple(it, songs) }

    /**
     * The returned value is the row id SQLite assigned, which is how a new playlist with id 0
     * learns its key.
     */
    suspend fun createPlaylist(playlist: PlaylistEntity): Long =
        performSuspending(__db, false, true) { playlistAbortInsertAdapter.insertAndReturnId(it, playlist) }

    /** Skips playlists whose id is already stored. */
    suspend fun insertPlaylists(playlists: List<PlaylistEntity>) =
        performSuspending(__db, false, true) { playlistIgnoreInsertAdapter.insert(it, playlists) }

    suspend fun updatePlaylists(playlists: List<PlaylistEntity>): Int =
        performSuspending(__db, false, true) { playlistUpdateAdapter.handleMultiple(it, playlists) }

    /**
     * The (playlistId, songId) pair is the primary key, so a song can be linked to a playlist at
     * most once.
     */
    suspend fun addSongToPlaylist(crossRef: PlaylistSongCrossRef) =
        performSuspending(__db, false, true) { crossRefInsertAdapter.insert(it, crossRef) }

    suspend fun addSongsToPlaylist(crossRefs: List<PlaylistSongCrossRef>) =
        performSuspending(__db, false, true) { crossRefInsertAdapter.insert(it, crossRefs) }

    /** Removes the playlist and its song links together. */
    suspend fun deletePlaylist(playlistId: Long) = __db.withTransaction {
        // Links go first and both deletes share one transaction, so a failure leaves the playlist
        // and its links as they were.
        deletePlaylistSongs(playlistId)
        deletePlaylistById(playlistId)
    }

    @Query("DELETE FROM songs WHERE id IN (:ids)")
    abstract suspend fun deleteSongsByIds(ids: List<Long>)

    /**
     * Room binds the Boolean as 0 or 1, matching the isFavorite = 1 comparisons elsewhere.
     */
    @Query("UPDATE songs SET isFavorite = :isFavorite WHERE id = :songId")
    abstract suspend fun updateFavoriteStatus(songId: Long, isFavorite: Boolean)

    @Query("UPDATE songs SET isFavorite = 1 WHERE id IN (:songIds)")
    abstract suspend fun favoriteSongs(songIds: List<Long>)

    /**
     * One statement covers every id in the list; an empty list changes nothing.
     */
    @Query("UPDATE songs SET isBlacklisted = :isBlacklisted WHERE id IN (:songIds)")
    abstract suspend fun updateBlacklistStatus(songIds: List<Long>, isBlacklisted: Boolean)

    @Query("UPDATE songs SET lastPlayedTime = :time WHERE id = :songId")
    abstract suspend fun updateLastPlayedTime(songId: Long, time: Long)

    /** A null value keeps the stored one; the version bump changes the custom cover URI. */
    @Query("UPDATE songs SET customTitle = COALESCE(:title, customTitle), customArtist = COALESCE(:artist, customArtist), customAlbum = COALESCE(:album, customAlbum), customCoverUri = COALESCE(:coverUri, customCoverUri), customLyrics = COALESCE(:lyrics, customLyrics), metadataVersion = metadataVersion + 1 WHERE id = :songId")
    abstract suspend fun updateCustomMetadata(songId: Long, title: String?, artist: String?, album: String?, coverUri: String?, lyrics: String?)

    /**
     * Writes only the scanned base columns; any custom override still wins in reads because of
     * COALESCE(custom, base).
     */
    @Query("UPDATE songs SET title = :title, artist = :artist, album = :album WHERE id = :songId")
    abstract suspend fun updateBaseMetadata(songId: Long, title: String, artist: String, album: String)

    @Query("UPDATE songs SET title = :title, artist = :artist, album = :album WHERE id = :songId")
    abstract suspend fun updateSongMetadata(songId: Long, title: String, artist: String, album: String)

    /** Only custom fields that are still empty take the given values. */
    @Query("UPDATE songs SET customTitle = COALESCE(NULLIF(customTitle, ''), :title), customArtist = COALESCE(NULLIF(customArtist, ''), :artist), customAlbum = COALESCE(NULLIF(customAlbum, ''), :album), customCoverUri = COALESCE(NULLIF(customCoverUri, ''), :coverUri), customLyrics = COALESCE(NULLIF(customLyrics, ''), :lyrics) WHERE id = :songId")
    abstract suspend fun fillEmptyMetadata(songId: Long, title: String?, artist: String?, album: String?, coverUri: String?, lyrics: String?)

    /**
     * Overwrites customLyrics unconditionally, unlike fillEmptyMetadata, which keeps a non-empty
     * value.
     */
    @Query("UPDATE songs SET customLyrics = :lyrics WHERE id = :songId")
    abstract suspend fun updateCachedLyrics(songId: Long, lyrics: String)

    @Query("UPDATE songs SET lyricOffset = :offset WHERE id = :songId")
    abstract suspend fun updateLyricOffset(songId: Long, offset: Long)

    @Query("UPDATE songs SET paletteColors = :colors WHERE id = :songId")
    abstract suspend fun updatePaletteColors(songId: Long, colors: String)

    @Query("UPDATE songs SET duration = :duration WHERE id = :songId")
    abstract suspend fun updateSongDuration(songId: Long, duration: Long)

    /**
     * A null coverUri clears the custom cover; the version bump changes the song's metadata
     * version on every call.
     */
    @Query("UPDATE songs SET customCoverUri = :coverUri, metadataVersion = metadataVersion + 1 WHERE id = :songId")
    abstract suspend fun updateCustomCover(songId: Long, coverUri: String?)

    @Query("UPDATE songs SET path = :localPath WHERE id = :songId")
    abstract suspend fun updateSongLocalPath(songId: Long, localPath: String)

    /**
     * Sets the version to the given value instead of incrementing it as the custom-metadata
     * updates do.
     */
    @Query("UPDATE songs SET metadataVersion = :version WHERE id = :songId")
    abstract suspend fun updateMetadataVersion(songId: Long, version: Int)

    /**
     * These are the columns MusicLoader reuses from the cached row while a file's size and
     * modification time are unchanged.
     */
    @Query("UPDATE songs SET sampleRate = :sampleRate, bitrate = :bitrate, bitDepth = :bitDepth, quality = :quality, qualityTag = :qualityTag, qualityDetail = :qualityDetail WHERE id = :songId")
    abstract suspend fun updateTrackFormatInfo(songId: Long, sampleRate: Int, bitrate: Int, bitDepth: Int, quality: String, qualityTag: String, qualityDetail: String)

    // --- 歌单 ---
    @Query("SELECT * FROM playlists ORDER BY createdAt DESC")
    abstract fun getAllPlaylists(): Flow<List<PlaylistEntity>>

    /**
     * INNER JOIN drops links whose song row no longer exists; blacklisted songs are not filtered
     * out here.
     */
    @Query("SELECT songs.* FROM songs INNER JOIN playlist_song_cross_ref AS ref ON songs.id = ref.songId WHERE ref.playlistId = :playlistId ORDER BY ref.rowid")
    abstract fun getSongsInPlaylist(playlistId: Long): Flow<List<SongEntity>>

    /**
     * If a source holds several rows with the same remote id, LIMIT 1 returns one of them with no
     * defined choice.
     */
    @Query("SELECT * FROM playlists WHERE remoteId = :remoteId AND originSourceId = :sourceId LIMIT 1")
    abstract suspend fun getPlaylistByRemoteId(remoteId: String, sourceId: String): PlaylistEntity?

    @Query("UPDATE playlists SET name = :newName WHERE id = :playlistId")
    abstract suspend fun renamePlaylist(playlistId: Long, newName: String)

    @Query("DELETE FROM playlist_song_cross_ref WHERE playlistId = :playlistId")
    abstract suspend fun deletePlaylistSongs(playlistId: Long)

    @Query("DELETE FROM playlists WHERE id = :playlistId")
    abstract suspend fun deletePlaylistById(playlistId: Long)

    companion object {
        // Playable rows: local ones, and remote ones whose source is enabled.
        private const val AVAILABLE =
            "isBlacklisted = 0 AND isAvailable = 1 AND (isRemote = 0 OR originSourceId IN (:enabledSourceUrls))"

        // Same keys as AllSongsSortingCollector: pinyin first, DATE_ADDED is newest first.
        private const val SONG_ORDER =
            "CASE WHEN :sort = 'TITLE' THEN COALESCE(titlePinyin, title) END, CASE WHEN :sort = 'ARTIST' THEN COALESCE(artistPinyin, artist) END, CASE WHEN :sort = 'DATE_ADDED' THEN dateModified END DESC, id"

        // FOLDER matches files directly inside folderPath, as getAllFolders groups them.
        private const val FILTERED_SONGS = "SELECT * FROM songs WHERE isBlacklisted = 0 AND isAvailable = 1 " +
            "AND (isRemote = 0 OR (:remoteEnabled = 1 AND originSourceId IN (:enabledSourceIds))) " +
            "AND (:query = '' OR COALESCE(customTitle, title) LIKE '%' || :query || '%' OR COALESCE(customArtist, artist) LIKE '%' || :query || '%' " +
            "OR COALESCE(customAlbum, album) LIKE '%' || :query || '%' OR titlePinyin LIKE '%' || :query || '%' OR artistPinyin LIKE '%' || :query || '%') " +
            "AND (CASE :filter WHEN 'LOCAL' THEN isRemote = 0 WHEN 'FAVORITE' THEN isFavorite = 1 " +
            "WHEN 'HIGH_QUALITY' THEN quality IN ('HI_RES', 'LOSSLESS') WHEN 'CLOUD' THEN isRemote = 1 " +
            "WHEN 'FOLDER' THEN substr(path, 1, length(:folderPath) + 1) = :folderPath || '/' AND instr(substr(path, length(:folderPath) + 2), '/') = 0 " +
            "WHEN 'ARTIST' THEN COALESCE(customArtist, artist) = :artistFilter WHEN 'ALBUM' THEN COALESCE(customAlbum, album) = :albumFilter ELSE 1 END) " +
            "ORDER BY $SONG_ORDER"

        // Column order is what ArtistsPagingSource reads by position.
        private const val ARTISTS_SELECT = "SELECT COALESCE(customArtist, artist) AS artist, COUNT(*) AS songCount, " +
            "MAX(COALESCE(customCoverUri, albumArtUri)) AS representativeCover, COUNT(DISTINCT COALESCE(customAlbum, album)) AS albumCount, " +
            "MIN(artistPinyin) AS pinyin FROM songs WHERE isBlacklisted = 0 AND isAvailable = 1 GROUP BY COALESCE(customArtist, artist)"

        // Filtering happens on the grouped subquery, so the query string is matched against the
        // effective artist name or its pinyin, not against individual songs.
        private const val ARTISTS_PAGED = "SELECT * FROM ($ARTISTS_SELECT) WHERE :query = '' OR artist LIKE '%' || :query || '%' " +
            "OR pinyin LIKE '%' || :query || '%' ORDER BY CASE WHEN :sort = 'DATE_ADDED' THEN songCount END DESC, COALESCE(pinyin, artist)"

        // Column order is what AlbumsPagingSource reads by position.
        private const val ALBUMS_PAGED = "SELECT * FROM (SELECT COALESCE(customAlbum, album) AS album, MAX(COALESCE(customArtist, artist)) AS artist, " +
            "COUNT(*) AS songCount, MAX(COALESCE(customCoverUri, albumArtUri)) AS representativeCover, MAX(generatedColor) AS representativeColor, " +
            "MIN(artistPinyin) AS pinyin, MAX(dateModified) AS latest FROM songs WHERE isBlacklisted = 0 AND isAvailable = 1 " +
            "GROUP BY COALESCE(customAlbum, album)) WHERE :query = '' OR album LIKE '%' || :query || '%' OR artist LIKE '%' || :query || '%' " +
            "ORDER BY CASE WHEN :sort = 'DATE_ADDED' THEN latest END DESC, CASE WHEN :sort = 'ARTIST' THEN COALESCE(pinyin, artist) END, album"

        /**
         * Turns each :name in sql into ? placeholders (one per element for a list) and binds the
         * values in the order they appear, as Room does for @Query.
         */
        private fun rawQuery(sql: String, args: Map<String, Any?>): RoomRawQuery {
            // Filled in the same left-to-right order as the placeholders, which is the order the
            // binder uses.
            val values = mutableListOf<Any?>()
            // Every occurrence gets its own placeholder, so :query in FILTERED_SONGS adds six
            // values. A list such as ["a", "b"] becomes "?,?", an empty list becomes nothing
            // inside IN (), and a name missing from args makes getValue throw.
            val expanded = Regex(":(\\w+)").replace(sql) { match ->
                when (val value = args.getValue(match.groupValues[1])) {
                    is List<*> -> { values.addAll(value); value.joinToString(",") { "?" } }
                    else -> { values.add(value); "?" }
                }
            }
            // Statement indices start at 1, hence i + 1.
            return RoomRawQuery(expanded) { statement ->
                values.forEachIndexed { i, value ->
                    when (value) {
                        // Numbers of any kind are bound as longs and everything else as its
                        // toString() text.
                        null -> statement.bindNull(i + 1)
                        is Number -> statement.bindLong(i + 1, value.toLong())
                        else -> statement.bindText(i + 1, value.toString())
                    }
                }
            }
        }
    }
}
