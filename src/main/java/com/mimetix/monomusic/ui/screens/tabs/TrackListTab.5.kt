package com.mimetix.monomusic.ui.screens.tabs

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.screens.SongItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun onSongClick(
    selectionMode: Boolean,
    selectedIds: MutableList<Long>,
    song: Song,
    onSelectionChanged: (Boolean) -> Unit,
    libraryViewModel: LibraryViewModel,
    musicViewModel: MusicViewModel
) {
    if (selectionMode) {
        if (selectedIds.contains(song.id)) selectedIds.remove(song.id) else selectedIds.add(song.id)
        // Removing the last selected id turns selection mode off.
        if (selectedIds.isEmpty()) onSelectionChanged(false)
    } else libraryViewModel.playSongInContext(song, musicViewModel)
}

private fun onSongLongPress(
    selectionMode: Boolean,
    onSelectionChanged: (Boolean) -> Unit,
    selectedIds: MutableList<Long>,
    song: Song
) {
    // A long press during selection mode is ignored. Clicks do the toggling there.
    if (!selectionMode) {
        onSelectionChanged(true)
        selectedIds.add(song.id)
    }
}

@Composable
private fun BoxScope.SwipeSongItem(
    song: Song,
    isSelected: Boolean,
    isCurrent: Boolean,
    primaryColor: Color,
    secondaryColor: Color,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onSwipeStart: () -> Unit,
    onSwipeEnd: () -> Unit
) {
    SongItem(
        song = song,
        isSelected = isSelected,
        isPlaying = isCurrent && isSelected,
        currentPosition = false,
        duration = false,
        modifier = Modifier,
        primaryColor = primaryColor,
        secondaryColor = secondaryColor,
        onClick = onClick,
        onLongClick = onLongClick,
        onDragStarted = onSwipeStart,
        onDragStopped = onSwipeEnd
    )
}

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun currentJob(state: MutableState<Job?>) = state.value

private fun onLetterSelected(
    lastTapTime: Ref.LongRef,
    letterIndex: State<Map<String, Int>>,
    scope: CoroutineScope,
    scrollJob: MutableState<Job?>,
    gridState: LazyGridState,
    letter: String
) {
    // Ignore taps that come within 100 ms of the previous one.
    val now = SystemClock.elapsedRealtime()
    if (now - lastTapTime.element < 100) return
    // Only accepted taps move the timestamp, so each tap is measured against the last tap that was
    // accepted.
    lastTapTime.element = now

    val index = letterIndexMap(letterIndex)[letter]
    // A letter with no entry in the index leaves the grid and any running scroll untouched.
    if (index != null) {
        // Cancel any scroll still running so that only the most recently tapped letter decides
        // where the grid ends up.
        currentJob(scrollJob)?.cancel()
        setCurrentJob(scrollJob, scope.launch { gridState.scrollToItem(index) })
    }
}

private fun scrollToSongIndex(
    index: Int,
    context: Context,
    scope: CoroutineScope,
    gridState: LazyGridState
) {
    // A negative index means no position was found. The user gets a short notice instead of a
    // scroll.
    if (index < 0) {
        Toast.makeText(context, "当前播放歌曲不在当前列表", Toast.LENGTH_SHORT).show()
        return
    }
    // This scroll is animated, while letter jumps snap straight to the item.
    scope.launch { gridState.animateScrollToItem(index) }
}
