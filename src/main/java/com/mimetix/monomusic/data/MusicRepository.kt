/*
 * Serves as the single entry point to the song database and the local, WebDAV and Subsonic data
 * sources. Reads go through SongDao and turn SongEntity rows into Song, either as mapped flows, as
 * one-shot lists or as Paging pagers. Edits are passed to SongDao, and a few of them first fill in
 * defaults or merge with the stored row. Remote sync runs WebDAV and Subsonic side by side inside
 * loadRemoteMusic, guarded by a volatile flag so that an overlapping call returns at once.
 * syncRemoteMusic wraps that sync in a Result, and getSongs reads back the playable songs for the
 * enabled sources.
 */
package com.mimetix.monomusic.data

import android.content.Context

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.map

import com.mimetix.monomusic.data.datasource.LocalDataSource
import com.mimetix.monomusic.data.datasource.SubsonicDataSource
import com.mimetix.monomusic.data.datasource.WebDavDataSource
import com.mimetix.monomusic.data.db.AlbumAggregate
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.db.ArtistAggregate
import com.mimetix.monomusic.data.db.PlaylistEntity
import com.mimetix.monomusic.data.db.PlaylistSongCrossRef
import com.mimetix.monomusic.data.db.SongDao
import com.mimetix.monomusic.data.db.SongEntity
import com.mimetix.monomusic.utils.SettingsManager

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Hilt gives one instance per application component, so every caller shares the data sources, the
 * sync flag and syncScope below.
 */
@Singleton
class MusicRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val songDao: SongDao,
    private val db: AppDatabase
) {

    // 委托数据工作对象
    private val localDataSource = LocalDataSource(context, songDao, db)
    /**
     * Internal visibility lets code in the same module reach this source directly;
     * metadataSyncProgress and notifySongParsed below also go through this same instance.
     */
    internal val webDavDataSource = WebDavDataSource(context, songDao, db)
    internal val subsonicDataSource = SubsonicDataSource(context, songDao, db)

    @Volatile private var isRemoteSyncing = false

    // Outlives a single sync call, so background metadata parsing started by a sync keeps going.
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 元数据分析进度，委托给 WebDavDataSource
    val metadataSyncProgress: StateFlow<Pair<Int, Int>?> = webDavDataSource.metadataSyncProgress

    // --- 数据流 ---
    fun getAllSongsFlow(sort: SortOption = SortOption.TITLE): Flow<List<Song>> {
        // The sort option goes to AllSongsMappedFlow, and flowOn moves that upstream mapping onto
        // Dispatchers.Default while the collector keeps its own context.
        return AllSongsMappedFlow(songDao.getAllSongs(), sort).flowOn(Dispatchers.Default)
    }

    /** 获取可用歌曲流 */
    fun getAvailableSongsFlow(
        enabledSourceUrls: List<String>,
        sort: SortOption
    ): Flow<List<Song>> =
        AvailableSongsMappedFlow(songDao.getAvailableSongsFlow(
            enabledSourceUrls = enabledSourceUrls,
            sort = sort.name
        )).flowOn(Dispatchers.Default)

    // --- 一次性查询 ---
    suspend fun getAllSongsOnce(sort: SortOption = SortOption.TITLE): List<Song> = withContext(Dispatchers.IO) {
        // Loads every song and sorts in memory, whereas getAvailableSongsOnce and the filtered
        // queries pass sort.name to the DAO instead.
        songDao.getAllSongsOnce().let { entities ->
            val sorted = when (sort) {
                // The when has no else branch, so these three cases cover every SortOption value;
                // adding a value to SortOption stops this from compiling until a branch is added.
                SortOption.TITLE -> entities.sortedWith(SongTitleComparator())
                SortOption.ARTIST -> entities.sortedWith(SongArtistComparator())
                SortOption.DATE_ADDED -> entities.sortedWith(SongDateModifiedDescComparator())
            }
            // Mapping to Song happens only after sorting, so the comparators work on SongEntity
            // fields.
            sorted.map { it.toSong() }
        }
    }

    /** 获取可用歌曲列表 (一次性) */
    suspend fun getAvailableSongsOnce(
        enabledSourceUrls: List<String>,
        sort: SortOption
    ): List<Song> = withContext(Dispatchers.IO) {
        // Filtering by the enabled source URLs and ordering both happen inside the DAO query, with
        // the sort sent as the enum name string.
        return@withContext songDao.getAvailableSongsOnce(
            enabledSourceUrls = enabledSourceUrls,
            sort = sort.name
        ).map { it.toSong() }
    }

    // --- 分页查询 ---
    fun getSongsPaging(
        filter: SongFilter,
        query: String,
        sort: SortOption,
        folderPath: String?,
        artistFilter: String?,
        albumFilter: String?,
        remoteEnabled: Boolean,
        enabledSourceIds: List<String>
    ): PagingSource<Int, SongEntity> = songDao.getSongsPaging(
        filter = filter.name,
        query = query,
        sort = sort.name,
        folderPath = folderPath,
        artistFilter = artistFilter,
        albumFilter = albumFilter,
        remoteEnabled = if (remoteEnabled) 1 else 0,
        enabledSourceIds = enabledSourceIds
    )

    /**
     * Returns a new PagingSource on each call, because a source cannot be reused once invalidated;
     * this is why the pagers below call it from their factory lambda.
     */
    fun getArtistsPaging(sort: SortOption, query: String): PagingSource<Int, ArtistAggregate> =
        songDao.getArtistsPaging(sort = sort.name, query = query)

    /**
     * Like getArtistsPaging, a blank query string is passed through to the DAO as is.
     */
    fun getAlbumsPaging(sort: SortOption, query: String): PagingSource<Int, AlbumAggregate> =
        songDao.getAlbumsPaging(sort = sort.name, query = query)

    /** Songs pages for the library list, 50 at a time with placeholders. */
    fun getPagedSongs(
        initialFilter: SongFilter,
        initialQuery: String,
        initialSort: SortOption,
        folderPath: String?,
        artistFilter: String?,
        albumFilter: String?,
        remoteEnabled: Boolean,
        enabledSourceIds: List<String>
    ): Flow<PagingData<Song>> = Pager(PagingConfig(pageSize = 50, enablePlaceholders = true)) {
        // The Pager calls this factory for each new PagingSource, for example after an
        // invalidation, and always with the arguments captured when getPagedSongs was called. A
        // different filter, query or sort therefore needs a new call to getPagedSongs. Entities
        // are mapped to Song page by page.
        getSongsPaging(initialFilter, initialQuery, initialSort, folderPath, artistFilter, albumFilter, remoteEnabled, enabledSourceIds)
    }.flow.map { page -> page.map { it.toSong() } }

    /** A null query lists every artist. */
    fun getPagedArtists(sort: SortOption, query: String?): Flow<PagingData<ArtistAggregate>> =
        Pager(PagingConfig(pageSize = 60)) { getArtistsPaging(sort, query ?: "") }.flow

    /** A null query lists every album. */
    fun getPagedAlbums(sort: SortOption, query: String?): Flow<PagingData<AlbumAggregate>> =
        Pager(PagingConfig(pageSize = 60)) { getAlbumsPaging(sort, query ?: "") }.flow

    // --- 歌曲信息查询 ---
    fun getSongFlowById(id: Long): Flow<Song?> =
        SongFlowById(songDao.getSongFlowById(id))

    /**
     * Only the album name reaches the DAO, so songs from same-named albums by different artists
     * cannot be told apart here.
     */
    suspend fun getSongsInAlbum(albumName: String): List<Song> = withContext(Dispatchers.IO) {
        songDao.getSongsInAlbum(albumName).map { it.toSong() }
    }

    /**
     * Uses the same filters as getSongsPaging but returns the whole result at once.
     */
    suspend fun getSongsFiltered(
        filter: SongFilter,
        query: String,
        sort: SortOption,
        folderPath: String?,
        artistFilter: String?,
        albumFilter: String?,
        remoteEnabled: Boolean,
        enabledSourceIds: List<String>
    ): List<Song> = withContext(Dispatchers.IO) {
        // remoteEnabled is again sent as 1 or 0, and filter and sort as their enum names.
        songDao.getSongsFiltered(
            filter = filter.name,
            query = query,
            sort = sort.name,
            folderPath = folderPath,
            artistFilter = artistFilter,
            albumFilter = albumFilter,
            remoteEnabled = if (remoteEnabled) 1 else 0,
            enabledSourceIds = enabledSourceIds
        ).map { it.toSong() }
    }

    /**
     * Unlike most one-shot reads here, it does not switch to Dispatchers.IO itself; it yields null
     * when the DAO finds no row for the id.
     */
    suspend fun getSongById(id: Long): Song? = songDao.getSongById(id)?.toSong()

    // --- 黑名单 ---
    fun getBlacklistedSongsFlow(): Flow<List<Song>> =
        BlacklistedSongsMappedFlow(songDao.getBlacklistedSongs())
            .flowOn(Dispatchers.Default)

    // --- 歌单 ---
    fun getAllPlaylistsFlow() = songDao.getAllPlaylists()
    /**
     * Mapped to Song like the other song flows, with the mapping moved off the collector's thread
     * by flowOn.
     */
    fun getSongsInPlaylistFlow(playlistId: Long): Flow<List<Song>> =
        SongsInPlaylistFlow(songDao.getSongsInPlaylist(playlistId))
            .flowOn(Dispatchers.Default)

    // --- 编辑操作委托 ---
    suspend fun updateFavoriteStatus(songId: Long, isFavorite: Boolean) {
        songDao.updateFavoriteStatus(songId, isFavorite)
    }

    /**
     * Takes no flag, unlike updateFavoriteStatus; what gets written is decided by
     * SongDao.favoriteSongs.
     */
    suspend fun favoriteSongs(songIds: List<Long>) {
        songDao.favoriteSongs(songIds)
    }

    /**
     * One call gives every id in songIds the same flag.
     */
    suspend fun updateBlacklistStatus(songIds: List<Long>, isBlacklisted: Boolean) {
        songDao.updateBlacklistStatus(songIds, isBlacklisted)
    }

    suspend fun updateLastPlayedTime(songId: Long, time: Long) {
        songDao.updateLastPlayedTime(songId, time)
    }

    /**
     * Builds the entity from the name alone, leaving every other PlaylistEntity field at its
     * default, and returns the Long the DAO yields for the insert.
     */
    suspend fun createPlaylist(name: String): Long {
        return songDao.createPlaylist(PlaylistEntity(name = name))
    }

    suspend fun deletePlaylist(playlistId: Long) {
        songDao.deletePlaylist(playlistId)
    }

    suspend fun renamePlaylist(playlistId: Long, newName: String) {
        songDao.renamePlaylist(playlistId, newName)
    }

    suspend fun addSongToPlaylist(playlistId: Long, songId: Long) {
        songDao.addSongToPlaylist(PlaylistSongCrossRef(playlistId, songId))
    }

    /**
     * Creates one cross-ref per id in order, so an empty list yields an empty batch and a repeated
     * id yields a repeated ref.
     */
    suspend fun addSongsToPlaylist(playlistId: Long, songIds: List<Long>) {
        songDao.addSongsToPlaylist(songIds.map { PlaylistSongCrossRef(playlistId, it) })
    }

    suspend fun updateSongMetadata(
        song: Song,
        newTitle: String?,
        newArtist: String?,
        newAlbum: String?,
        newCoverUri: String?,
        newLyrics: String?
    ) {
        // Only song.id is read from song; the new values go through updateCustomMetadata, a
        // separate DAO call from updateBaseMetadata.
        songDao.updateCustomMetadata(song.id, newTitle, newArtist, newAlbum, newCoverUri, newLyrics)
    }

    suspend fun updateBaseMetadata(songId: Long, title: String?, artist: String?, album: String?) {
        // Nulls are replaced before writing: a null title becomes "Unknown", a null artist
        // "Unknown Artist" and a null album an empty string, so no null reaches these columns from
        // here.
        songDao.updateBaseMetadata(songId, title ?: "Unknown", artist ?: "Unknown Artist", album ?: "")
    }

    suspend fun fillEmptyMetadata(song: Song, title: String?, artist: String?, album: String?, coverUri: String?, lyrics: String?) {
        // As with updateSongMetadata, the song contributes only its id.
        songDao.fillEmptyMetadata(song.id, title, artist, album, coverUri, lyrics)
    }

    suspend fun updateCachedLyrics(songId: Long, lyrics: String) {
        songDao.updateCachedLyrics(songId, lyrics)
    }

    suspend fun updateLyricOffset(songId: Long, offset: Long) {
        songDao.updateLyricOffset(songId, offset)
    }

    suspend fun updatePaletteColors(songId: Long, colors: String) {
        songDao.updatePaletteColors(songId, colors)
    }

    suspend fun updateSongDuration(songId: Long, duration: Long) {
        songDao.updateSongDuration(songId, duration)
    }

    suspend fun updateCustomCover(songId: Long, coverUri: String?) {
        songDao.updateCustomCover(songId, coverUri)
    }

    suspend fun updateSongLocalPath(songId: Long, localPath: String) {
        songDao.updateSongLocalPath(songId, localPath)
    }

    suspend fun updateLyrics(songId: Long, lyrics: String) {
        // Reuses updateCustomMetadata with null for title, artist, album and cover, so only the
        // lyrics argument carries a value.
        songDao.updateCustomMetadata(songId, null, null, null, null, lyrics)
    }

    suspend fun updateRemoteBaseMetadata(
        songId: Long, title: String?, artist: String?, album: String?,
        duration: Long, customCoverUri: String?, generatedColor: Int,
        qualityTag: String?, qualityDetail: String?,
        sampleRate: Int = 0, bitDepth: Int = 0, bitrate: Int = 0, quality: String? = null
    ) {
        // Reads the stored row first because the merge below needs its current values; an unknown
        // id makes the call return without writing.
        val current = songDao.getSongById(songId) ?: return
        // An argument replaces the stored field only when it carries a value: a null string, or a
        // zero or negative number, keeps the stored one. For example, duration 0 with a stored
        // 215000 keeps 215000, while sampleRate 48000 replaces the stored rate. A generatedColor
        // of 0 counts as absent, and metadataVersion is raised to 1 when it is 0 or below.
        val updatedSong = current.copy(
            title = title ?: current.title,
            artist = artist ?: current.artist,
            album = album ?: current.album,
            duration = if (duration > 0) duration else current.duration,
            customCoverUri = customCoverUri ?: current.customCoverUri,
            generatedColor = if (generatedColor != 0) generatedColor else current.generatedColor,
            qualityTag = qualityTag ?: current.qualityTag,
            qualityDetail = qualityDetail ?: current.qualityDetail,
            metadataVersion = if (current.metadataVersion > 0) current.metadataVersion else 1,
            quality = quality ?: current.quality,
            sampleRate = if (sampleRate > 0) sampleRate else current.sampleRate,
            bitDepth = if (bitDepth > 0) bitDepth else current.bitDepth,
            bitrate = if (bitrate > 0) bitrate else current.bitrate
        )
        // Writes the whole merged row back, so every column takes its value from updatedSong and
        // not only the fields passed in.
        songDao.updateSongs(listOf(updatedSong))
    }

    /**
     * 多源并行加载远程音乐（WebDAV 与 SubSonic）
     * 同步进行中时直接返回
     */
    suspend fun loadRemoteMusic(
        onResult: (Boolean) -> Unit,
        onError: (String) -> Unit = {},
        scope: CoroutineScope
    ) {
        // Skips the call while a sync is running. The flag is set before onResult(true), so a
        // call that returns early never touches the loading state.
        if (isRemoteSyncing) return
        isRemoteSyncing = true
        onResult(true)
        try {
            // Both tasks run as children of this withContext, so it returns only after both have
            // finished, and the finally block runs after that.
            withContext(Dispatchers.IO) {
                // WebDAV：传递 scope 给 WebDavDataSource
                // 异常隔离：runCatching 内部捕获，不会向上传播
                val webDavTask = async {
                    // The caller's scope is passed only to the WebDAV sync; the Subsonic sync
                    // takes none.
                    runCatching { webDavDataSource.syncWebDavSources(onError, scope) }
                        .onFailure { e -> onError("WebDAV sync: ${e.message}") }
                    // Drops the Result from runCatching so the task yields Unit.
                    Unit
                }
                // SubSonic：同理，异常独立处理
                val subsonicTask = async {
                    // Subsonic failures are caught here and passed to onError with a "Subsonic sync:"
                    // prefix.
                    runCatching { subsonicDataSource.syncSubsonicSources() }
                        .onFailure { e -> onError("Subsonic sync: ${e.message}") }
                    Unit
                }
                // Because each task catches its own failure, awaitAll normally completes without
                // rethrowing.
                awaitAll(webDavTask, subsonicTask)
            }
        } finally {
            // Cleared once both sources have finished, or the sync was cancelled or failed, then
            // loading is reported off.
            isRemoteSyncing = false
            onResult(false)
        }
    }

    /**
     * Syncs the enabled remote sources (urls are the enabled source URLs the caller keyed the
     * sync on). Fails with the first error a source reported; an empty list syncs nothing.
     */
    suspend fun syncRemoteMusic(urls: List<String>): Result<Unit> {
        // An empty list returns success without calling loadRemoteMusic.
        if (urls.isEmpty()) return Result.success(Unit)
        // Keeps only the first message onError delivers, prefix included, for example "Subsonic
        // sync: timeout" when Subsonic fails first.
        var firstError: String? = null
        return try {
            // If another sync is already running, loadRemoteMusic returns at once, so this call
            // ends in success with no error recorded; syncScope is handed over as the WebDAV
            // scope.
            loadRemoteMusic(onResult = {}, onError = { if (firstError == null) firstError = it }, scope = syncScope)
            firstError?.let { Result.failure(Exception(it)) } ?: Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Playable songs (not blacklisted, available, local or from an enabled source) in the saved
     * sort order. Always read from the database, so forceRefresh also sees newly synced songs.
     */
    suspend fun getSongs(forceRefresh: Boolean = false): List<Song> {
        // A source counts only if both its global switch and its own enabled flag are on; when the
        // global switch is off, takeIf gives null and orEmpty turns it into an empty list.
        val urls = (SettingsManager.webDavSources.value.takeIf { SettingsManager.webDavEnabled.value }.orEmpty().filter { it.enabled }.map { it.url } +
            SettingsManager.subsonicSources.value.takeIf { SettingsManager.subsonicEnabled.value }.orEmpty().filter { it.enabled }.map { it.url })
            .mapNotNull { url -> (if (url.endsWith("/")) url else "$url/").toHttpUrlOrNull()?.toString() }
        // The sort comes from the saved SettingsManager.sortOption, not from a parameter.
        return getAvailableSongsOnce(urls, SettingsManager.sortOption)
    }

    /** 通知歌曲元数据解析完成 */
    fun notifySongParsed(songId: Long) {
        // Goes to the same WebDAV source instance that metadataSyncProgress reads from.
        webDavDataSource.notifySongParsed(songId)
    }

    suspend fun getSongCount(): Int = withContext(Dispatchers.IO) { songDao.getSongCount() }
    /**
     * limit goes straight to the DAO, and each returned entity is mapped to Song.
     */
    suspend fun getRandomSongs(limit: Int): List<Song> = withContext(Dispatchers.IO) { songDao.getRandomSongs(limit).map { it.toSong() } }
    suspend fun getRecentlyAdded(limit: Int): List<Song> = withContext(Dispatchers.IO) { songDao.getRecentlyAdded(limit).map { it.toSong() } }
    suspend fun getFavoritesCount(): Int = withContext(Dispatchers.IO) { songDao.getFavoritesCount() }
    suspend fun getHqCount(): Int = withContext(Dispatchers.IO) { songDao.getHqCount() }
    suspend fun getTopArtists(limit: Int): List<ArtistAggregate> = withContext(Dispatchers.IO) { songDao.getTopArtists(limit) }

    /**
     * 获取本地资产统计数据（总大小与音质分布）
     */
    suspend fun getAssetStats(): AssetStats = withContext(Dispatchers.IO) {
        val localCount = songDao.getLocalSongCount()
        // With no local songs it returns a default AssetStats at once and skips the size and
        // quality queries.
        if (localCount == 0) {
            return@withContext AssetStats()
        }

        // 所有数据仅从 DAO 获取
        val totalSize = songDao.getLocalTotalSize()
        // Quality codes map to fields as follows: HI_RES to hiResCount, LOSSLESS to sqCount, HIGH
        // to hqCount and STANDARD to stdCount.
        val hiRes = songDao.getQualityCount("HI_RES")
        val lossless = songDao.getQualityCount("LOSSLESS")
        val lossy = songDao.getQualityCount("HIGH")
        val standard = songDao.getQualityCount("STANDARD")

        // Each ratio is a count divided by localCount; for example, 30 hi-res songs out of 120
        // local songs gives a hiResRatio of 0.25.
        AssetStats(
            totalSize = totalSize,
            totalCount = localCount,
            hiResCount = hiRes,
            sqCount = lossless,
            hqCount = lossy,
            stdCount = standard,
            hiResRatio = if (localCount > 0) hiRes.toFloat() / localCount else 0f,
            sqRatio = if (localCount > 0) lossless.toFloat() / localCount else 0f,
            hqRatio = if (localCount > 0) lossy.toFloat() / localCount else 0f,
            stdRatio = if (localCount > 0) standard.toFloat() / localCount else 0f
        )
    }

    suspend fun getAllFolders(): List<Folder> = withContext(Dispatchers.IO) {
        // Groups paths by parent directory, so "/music/a/x.flac" lands in folder path "/music/a"
        // named "a". A path with no slash, or whose only slash is the first character, has an
        // empty parent and is dropped. songCount is the number of paths in each group, and
        // FolderNameComparator orders the folders.
        songDao.getAllLocalPaths()
            .mapNotNull { path -> path.substringBeforeLast("/", "").takeIf { it.isNotEmpty() } }
            .groupBy { it }
            .map { (path, files) -> Folder(name = path.substringAfterLast("/"), path = path, songCount = files.size) }
            .sortedWith(FolderNameComparator())
    }

    suspend fun loadLocalMusic(onLoading: (Boolean) -> Unit) {
        // The local source receives onLoading directly and reports loading state through it.
        localDataSource.loadLocalMusic(onLoading)
    }

    /**
     * SubSonic 按专辑分页加载
     */
    suspend fun syncSubsonicByAlbums(
        onProgress: (progress: Int, total: Int, isPageLoaded: Boolean) -> Unit,
        albumType: String = "alphabeticalByName",
        maxAlbums: Int = 500
    ) {
        // Calls the Subsonic source directly, outside loadRemoteMusic, so isRemoteSyncing neither
        // blocks this sync nor is set by it.
        subsonicDataSource.syncByAlbums(onProgress, albumType, maxAlbums)
    }

    /**
     * SubSonic 按艺术家分步加载
     * @param onProgress (currentArtist, totalArtists, totalAlbums, isComplete)
     */
    suspend fun syncSubsonicByArtists(
        onProgress: (currentArtist: Int, totalArtists: Int, totalAlbums: Int, isComplete: Boolean) -> Unit
    ) {
        // Like syncSubsonicByAlbums, this bypasses the sync flag and passes progress straight from
        // the Subsonic source.
        subsonicDataSource.syncByArtists(onProgress)
    }

    /**
     * SubSonic 全量同步所有歌曲
     */
    suspend fun syncSubsonicAllSongs(
        onProgress: (current: Int, total: Int, isComplete: Boolean) -> Unit,
        pageSize: Int = 500
    ) {
        // pageSize defaults to 500 and is passed through unchanged; this path also bypasses
        // isRemoteSyncing.
        subsonicDataSource.syncAllSongs(onProgress, pageSize)
    }
}
