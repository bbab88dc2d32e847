package com.mimetix.monomusic.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mimetix.monomusic.data.AssetStats
import com.mimetix.monomusic.data.Folder
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.ScrollPosition
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.db.ArtistAggregate
import java.util.Calendar
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

@HiltViewModel
class ExploreViewModel @Inject constructor(
    application: Application,
    private val repository: MusicRepository
) : AndroidViewModel(application) {
    var isExploreListAnimated = false

    // Stats are re-queried every 30 seconds while collected.
    val assetStats: StateFlow<AssetStats> = flow {
        // Lazily starts this loop on the first collector and never stops it, so polling runs until
        // viewModelScope is cancelled, even with no collectors left.
        while (true) {
            emit(repository.getAssetStats())
            delay(30_000)
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, AssetStats())

    // Greeting depends on the hour of day and is refreshed every minute.
    val greeting: StateFlow<String> = flow {
        while (true) {
            // Uses the default time zone, read fresh on every pass, so a zone change shows up
            // within a minute.
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // Bands are two hours wide; else only catches hour 23.
            val text = when (hour) {
                in 0..1 -> "午夜零点，让节奏蓝调陪你入眠"
                in 2..4 -> "城市沉睡，戴上耳机，听点氛围音乐"
                in 5..6 -> "黎明前的静谧，适合轻柔的钢琴曲"
                in 7..8 -> "早高峰的律动，用流行乐点燃活力"
                in 9..10 -> "专注时刻，来首低保真音乐提升效率"
                in 11..12 -> "阳光洒进窗户，享受片刻爵士时光"
                in 13..14 -> "午后困意，需要一点清爽的独立音乐"
                in 15..16 -> "下午茶歇，来点甜美的城市流行"
                in 17..18 -> "日落时分，摇滚灵魂准备释放"
                in 19..20 -> "晚餐与晚风，慵懒的巴萨诺瓦"
                in 21..22 -> "卸下疲惫，躲进音乐的舒适区"
                else -> "深夜电台，只有歌词懂你的心事"
            }
            emit(text)
            // A band change can show up to 60 s late.
            delay(60_000)
        }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        "你好，听点音乐吧"
    )

    /**
     * Emitted once, so the random pick stays the same for this ViewModel's lifetime.
     */
    val recommendedSongs: StateFlow<List<Song>> = flow {
        emit(repository.getRandomSongs(20))
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val recentlyAdded: StateFlow<List<Song>> = flow {
        emit(repository.getRecentlyAdded(10))
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Reads 0 until the first query returns, then polls every 10 s until the scope ends.
     */
    val favoritesCount: StateFlow<Int> = flow {
        while (true) {
            emit(repository.getFavoritesCount())
            delay(10_000)
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, 0)

    val hqCount: StateFlow<Int> = flow {
        while (true) {
            emit(repository.getHqCount())
            delay(10_000)
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, 0)

    val totalSongCount: StateFlow<Int> = flow {
        while (true) {
            emit(repository.getSongCount())
            delay(10_000)
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, 0)

    val topArtists: StateFlow<List<ArtistAggregate>> = flow {
        emit(repository.getTopArtists(8))
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Re-read on every change to the songs table, so folders found by a scan show without a restart.
    val allFolders: StateFlow<List<Folder>> = repository.getAllSongsFlow().transformLatest {
        emit(repository.getAllFolders())
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    private val _exploreScrollPosition = MutableStateFlow(ScrollPosition())
    val exploreScrollPosition: StateFlow<ScrollPosition> = _exploreScrollPosition.asStateFlow()

    /**
     * anchorId is -1L when the caller gives none.
     */
    fun saveExploreScrollPosition(index: Int, offset: Int, anchorId: Long = -1L) {
        _exploreScrollPosition.value = ScrollPosition(index, offset, anchorId)
    }
}
