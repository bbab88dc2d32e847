/*
 * Holds the library screen's state. Search text, filter mode, sort and drill-down context sit in
 * MutableStateFlows. These are combined with the remote-source settings to drive the repository's
 * paged song, artist and album flows and an eagerly kept full song list. That list serves index
 * lookups, the alphabet index and in-context playback; when it is still empty, playback loads the
 * same context from the repository on IO and returns to Main to play. Playlist, blacklist and
 * favorite edits are forwarded to the repository on viewModelScope, and playback mode maps between
 * the controller and a mode string.
 */
package com.mimetix.monomusic.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.ScrollPosition
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.SongFilter
import com.mimetix.monomusic.data.SortOption
import com.mimetix.monomusic.data.db.AlbumAggregate
import com.mimetix.monomusic.data.db.ArtistAggregate
import com.mimetix.monomusic.data.db.PlaylistEntity
import com.mimetix.monomusic.player.MusicController
import com.mimetix.monomusic.utils.SettingsManager
import com.mimetix.monomusic.utils.SubsonicSource
import com.mimetix.monomusic.utils.WebDavManager
import com.mimetix.monomusic.utils.WebDavSource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import androidx.media3.common.Player

/**
 * Hilt supplies the Application, repository and controller; as an AndroidViewModel, every flow
 * below lives in viewModelScope until the ViewModel is cleared.
 */
@HiltViewModel
class LibraryViewModel @Inject constructor(
    application: Application,
    internal val repository: MusicRepository,
    private val musicController: MusicController
) : AndroidViewModel(application) {

    /**
     * A plain field rather than a flow, so changing it triggers no reload or recomposition; it
     * keeps its value across configuration changes along with the ViewModel.
     */
    var isLibraryListAnimated = false

    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    /**
     * Only the value left after 250 ms of no typing passes on, and repeats are dropped. For
     * example, "ab" to "abc" and back to "ab" within 250 ms yields "ab" again, which
     * distinctUntilChanged discards, so no new query runs.
     */
    @OptIn(FlowPreview::class)
    private val debouncedSearchQuery = TrimmedStringFlow(_searchQuery).debounce(250).distinctUntilChanged()

    private val _filterMode = MutableStateFlow(SongFilter.ALL)
    val filterMode = _filterMode.asStateFlow()

    /**
     * Starts from the persisted sort, which setSortOption writes back.
     */
    private val _sortOption = MutableStateFlow<SortOption>(SettingsManager.sortOption)
    val sortOption = _sortOption.asStateFlow()

    private val _currentFolderPath = MutableStateFlow<String?>(null)
    val currentFolderPath = _currentFolderPath.asStateFlow()

    private val _currentArtist = MutableStateFlow<String?>(null)
    val currentArtist = _currentArtist.asStateFlow()

    private val _currentAlbum = MutableStateFlow<String?>(null)
    val currentAlbum = _currentAlbum.asStateFlow()

    /**
     * A cold flow: pagedSongs and _cachedFilteredSongs each collect it separately.
     */
    private val filterStateFlow = combine(
        debouncedSearchQuery, _filterMode, _sortOption, ::combineFilterState
    )

    private val contextStateFlow = combine(
        _currentFolderPath, _currentArtist, _currentAlbum, ::combineContextState
    )

    /**
     * Any change to the WebDAV or Subsonic toggles or source lists re-emits here, restarting both
     * song loads.
     */
    private val settingsStateFlow = combine(
        SettingsManager.webDavEnabled, SettingsManager.webDavSources,
        SettingsManager.subsonicEnabled, SettingsManager.subsonicSources,
        SettingsStateCombiner()::combine
    )

    /**
     * One snapshot of everything a song query needs. Structural equality comes from being a data
     * class.
     */
    internal data class PagedParams(
        val query: String, val filter: SongFilter, val sort: SortOption,
        val folderPath: String?, val artistFilter: String?, val albumFilter: String?,
        val remoteEnabled: Boolean, val enabledSourceIds: List<String>
    )

    internal data class SettingsParams(
        val wdEnabled: Boolean, val wdSources: List<WebDavSource>,
        val sbEnabled: Boolean, val sbSources: List<SubsonicSource>
    )

    /**
     * flatMapLatest drops the previous pager whenever any parameter changes. cachedIn, applied
     * after it, keeps the current pages in viewModelScope so a re-collecting screen reuses them
     * instead of reloading.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val pagedSongs: Flow<PagingData<Song>> = combine(
        filterStateFlow, contextStateFlow, settingsStateFlow, PagedParamsCombiner()::combine
    ).flatMapLatest { p ->
        repository.getPagedSongs(
            initialFilter = p.filter, initialQuery = p.query, initialSort = p.sort,
            folderPath = p.folderPath, artistFilter = p.artistFilter, albumFilter = p.albumFilter,
            remoteEnabled = p.remoteEnabled, enabledSourceIds = p.enabledSourceIds
        )
    }.cachedIn(viewModelScope)

    /**
     * Started eagerly, so the full list loads as soon as the ViewModel exists, even with no
     * collector. It reads emptyList until the first load finishes, and a parameter change cancels
     * a load still in flight.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val _cachedFilteredSongs: StateFlow<List<Song>> = combine(
        filterStateFlow, contextStateFlow, settingsStateFlow, ::combineCachedFilteredSongs
    ).flatMapLatest { input ->
        flow { FilteredSongsFlatMapLatest(this@LibraryViewModel)(this, input) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val cachedFilteredSongs: StateFlow<List<Song>> = _cachedFilteredSongs

    /**
     * Maps each title initial (Pinyin initial for Chinese titles, "#" for others) to the index of
     * the first song with it, in the current sort order.
     */
    val alphabetIndex: StateFlow<Map<String, Int>> =
        AlphabetIndexFlow(cachedFilteredSongs).stateIn(viewModelScope, SharingStarted.Lazily, emptyMap())

    /**
     * Lazily starts on the first subscriber and then stays active until viewModelScope ends.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = repository.getAllPlaylistsFlow()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /** The blacklisted songs, which the library lists hide; the settings list them for restoring. */
    val blacklistedSongs: StateFlow<List<Song>> = repository.getBlacklistedSongsFlow()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Depends only on sort and search, not on filter, drill-down or remote settings; a blank query
     * becomes null.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val pagedArtists: Flow<PagingData<ArtistAggregate>> = combine(_sortOption, debouncedSearchQuery) { sort, q -> sort to q }
        .flatMapLatest { (sort, q) -> repository.getPagedArtists(sort, q.takeIf { it.isNotBlank() }) }
        .cachedIn(viewModelScope)

    @OptIn(ExperimentalCoroutinesApi::class)
    val pagedAlbums: Flow<PagingData<AlbumAggregate>> = combine(_sortOption, debouncedSearchQuery) { sort, q -> sort to q }
        .flatMapLatest { (sort, q) -> repository.getPagedAlbums(sort, q.takeIf { it.isNotBlank() }) }
        .cachedIn(viewModelScope)

    /**
     * Kept here so list and grid can restore their scroll after navigation; the default is the
     * no-argument ScrollPosition.
     */
    private val _libraryScrollPosition = MutableStateFlow(ScrollPosition())
    val libraryScrollPosition = _libraryScrollPosition.asStateFlow()
    private val _libraryGridScrollPosition = MutableStateFlow(ScrollPosition())
    val libraryGridScrollPosition = _libraryGridScrollPosition.asStateFlow()
    private val _isTestingWebDav = MutableStateFlow(false)
    val isTestingWebDav = _isTestingWebDav.asStateFlow()


    /**
     * The controller's repeat and shuffle state as one mode string: "ALL", "REPEAT_ONE",
     * "REPEAT_ALL" or "SHUFFLE".
     */
    val musicUiState: StateFlow<MusicUiState> = combine(
        musicController.repeatMode, musicController.shuffleModeEnabled
    ) { repeat, shuffle ->
        MusicUiState(
            playbackMode = when {
                // Shuffle is checked first, so shuffle with repeat-one still reads "SHUFFLE" and
                // hides the repeat-one state.
                shuffle -> "SHUFFLE"
                repeat == Player.REPEAT_MODE_ONE -> "REPEAT_ONE"
                repeat == Player.REPEAT_MODE_ALL -> "REPEAT_ALL"
                else -> "ALL"
            }
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, MusicUiState())

    /**
     * Inverse of musicUiState: "SHUFFLE" turns shuffle on with repeat ALL, which maps back to
     * "SHUFFLE"; "ALL" or any unknown string turns both off.
     */
    fun setPlaybackMode(mode: String) {
        musicController.setShuffleMode(mode == "SHUFFLE")
        musicController.setRepeatMode(
            when (mode) {
                "REPEAT_ONE" -> Player.REPEAT_MODE_ONE
                "REPEAT_ALL", "SHUFFLE" -> Player.REPEAT_MODE_ALL
                else -> Player.REPEAT_MODE_OFF
            }
        )
    }

    /**
     * searchQuery shows this raw text at once, while the loads only see the debounced value.
     */
    fun onSearchQueryChange(query: String) { _searchQuery.value = query }
    fun setFilter(filter: SongFilter) { _filterMode.value = filter }
    fun setSortOption(option: SortOption) { _sortOption.value = option; SettingsManager.sortOption = option }
    /**
     * A non-null target also switches the filter mode, but null clears only the target and leaves
     * the mode as it was.
     */
    fun navigateToFolder(path: String?) { _currentFolderPath.value = path; if (path != null) _filterMode.value = SongFilter.FOLDER }
    fun navigateToArtist(artist: String?) { _currentArtist.value = artist; if (artist != null) _filterMode.value = SongFilter.ARTIST }
    fun navigateToAlbum(album: String?) { _currentAlbum.value = album; if (album != null) _filterMode.value = SongFilter.ALBUM }

    /**
     * Returned as a Deferred so the caller can await the new playlist's id; it is cancelled with
     * viewModelScope.
     */
    fun createPlaylist(name: String): Deferred<Long> = viewModelScope.async { repository.createPlaylist(name) }
    fun deletePlaylist(id: Long) { viewModelScope.launch { repository.deletePlaylist(id) } }
    fun renamePlaylist(id: Long, name: String) { viewModelScope.launch { repository.renamePlaylist(id, name) } }
    /**
     * The argument order here is songs then playlist, while the repository call takes playlist
     * then songs.
     */
    fun addSongsToPlaylist(ids: List<Long>, pid: Long) { viewModelScope.launch { repository.addSongsToPlaylist(pid, ids) } }
    fun addSongToPlaylist(song: Song, id: Long) { viewModelScope.launch { repository.addSongToPlaylist(id, song.id) } }
    /**
     * Each call returns the repository's flow directly; nothing is cached or shared between calls.
     */
    fun getSongsInPlaylist(id: Long) = repository.getSongsInPlaylistFlow(id)
    /**
     * The playlist's songs, whose album art serves as the playlist's cover.
     */
    fun getCoverFlow(id: Long) = repository.getSongsInPlaylistFlow(id)
    /**
     * Cold flow: each collection queries the repository once and emits a single list, with no
     * later updates.
     */
    fun getSongsInAlbum(albumName: String) = flow { emit(repository.getSongsInAlbum(albumName)) }

    /**
     * Blacklisted songs are dropped, and the start position is found again by id. For songs [A,
     * B(blacklisted), C] with startIndex 2, the target is C and it plays at index 1 of [A, C].
     * With startIndex 1 the target B is missing, so indexOfFirst gives -1, which is coerced to 0
     * and plays from A. An out-of-range index falls back to songs[0], which exists whenever
     * validSongs is non-empty.
     */
    fun playAlbum(songs: List<Song>, startIndex: Int) {
        val validSongs = songs.filter { !it.isBlacklisted }
        if (validSongs.isNotEmpty()) {
            val target = songs.getOrNull(startIndex) ?: songs[0]
            val idx = validSongs.indexOfFirst { it.id == target.id }
            musicController.setPlaylistAndPlay(validSongs, idx.coerceAtLeast(0))
        }
    }

    fun updateLyricOffset(songId: Long, offset: Long) { viewModelScope.launch { repository.updateLyricOffset(songId, offset) } }
    fun favoriteSongs(songIds: List<Long>) { viewModelScope.launch { repository.favoriteSongs(songIds) } }
    /**
     * The database update completes before the matching queue items, whose ids are the song ids as
     * strings, are removed from the controller.
     */
    fun blacklistSongs(songIds: List<Long>) {
        viewModelScope.launch {
            repository.updateBlacklistStatus(songIds, true)
            musicController.removeMediaItemsByIds(songIds.map { it.toString() })
        }
    }
    fun restoreSongsFromBlacklist(songIds: List<Long>) { viewModelScope.launch { repository.updateBlacklistStatus(songIds, false) } }

    /**
     * Returns -1 if the song is not in the snapshot or the snapshot has not loaded yet.
     */
    fun getCurrentFilteredSongIndex(songId: Long): Int = _cachedFilteredSongs.value.indexOfFirst { it.id == songId }

    /**
     * A non-empty snapshot is used at once, without touching the repository.
     */
    fun playSongInContext(song: Song, musicViewModel: MusicViewModel) {
        val songs = _cachedFilteredSongs.value
        if (songs.isNotEmpty()) {
            musicViewModel.playSong(song, songs)
            return
        }
        // Fallback when the in-memory snapshot is empty: load the context in the background, then play on Main.
        viewModelScope.launch(Dispatchers.IO) {
            // The current StateFlow values are read directly, bypassing the debounce, so the query
            // is the text typed at call time. The same combiner as the flow path builds the
            // parameters.
            val p = PagedParamsCombiner().combine(
                Triple(_searchQuery.value, _filterMode.value, _sortOption.value),
                Triple(_currentFolderPath.value, _currentArtist.value, _currentAlbum.value),
                SettingsParams(
                    SettingsManager.webDavEnabled.value, SettingsManager.webDavSources.value,
                    SettingsManager.subsonicEnabled.value, SettingsManager.subsonicSources.value
                )
            )
            val loaded = repository.getSongsFiltered(p.filter, p.query, p.sort, p.folderPath, p.artistFilter, p.albumFilter, p.remoteEnabled, p.enabledSourceIds)
            // Switches back to Main before the hand-off, so the play call never runs on an IO
            // thread.
            withContext(Dispatchers.Main) { PlaySongInContextAction(musicViewModel, song, loaded)() }
        }
    }

    /** Play all / shuffle on the tracks tab: the songs the current filter, search and drill-down show. */
    fun playAllInContext(shuffle: Boolean, musicViewModel: MusicViewModel) {
        // Unlike playSongInContext, this always reloads from the repository rather than using the
        // snapshot, and it trims the query first.
        viewModelScope.launch(Dispatchers.IO) {
            val p = PagedParamsCombiner().combine(
                Triple(_searchQuery.value.trim(), _filterMode.value, _sortOption.value),
                Triple(_currentFolderPath.value, _currentArtist.value, _currentAlbum.value),
                SettingsParams(
                    SettingsManager.webDavEnabled.value, SettingsManager.webDavSources.value,
                    SettingsManager.subsonicEnabled.value, SettingsManager.subsonicSources.value
                )
            )
            val loaded = repository.getSongsFiltered(p.filter, p.query, p.sort, p.folderPath, p.artistFilter, p.albumFilter, p.remoteEnabled, p.enabledSourceIds)
            withContext(Dispatchers.Main) { musicViewModel.playAll(shuffle, loaded) }
        }
    }

    /**
     * anchorId defaults to -1L when the caller has no anchor item.
     */
    fun saveLibraryScrollPosition(index: Int, offset: Int, anchorId: Long = -1L) { _libraryScrollPosition.value = ScrollPosition(index, offset, anchorId) }
    fun saveLibraryGridScrollPosition(index: Int, offset: Int, anchorId: Long = -1L) { _libraryGridScrollPosition.value = ScrollPosition(index, offset, anchorId) }

    fun testWebDavConnection(url: String, user: String, pass: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            _isTestingWebDav.value = true
            // A thrown exception becomes a failed result carrying its message, or a fixed fallback
            // text when the message is null.
            val result = try { WebDavManager.testConnection(url, user, pass) } catch (e: Exception) { false to (e.message ?: "未知错误") }
            // The flag is cleared before the Main hop, so the UI leaves the testing state before
            // onResult runs.
            _isTestingWebDav.value = false
            withContext(Dispatchers.Main) { reportWebDavResult(onResult, result) }
        }
    }
}
