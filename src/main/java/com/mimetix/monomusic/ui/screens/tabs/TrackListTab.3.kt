package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicUiState
import com.mimetix.monomusic.ui.MusicViewModel

// Grid item with the play-all and shuffle buttons and the playback-mode menu.
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun LazyGridItemScope.TrackListItem(
    model: MusicViewModel,
    accentColor: Color,
    containerColor: Color,
    items: LazyPagingItems<*>,
    isActive: Boolean,
    state: State<MusicUiState>,
    libraryModel: LibraryViewModel,
) {
    // Remembered per grid item, so the menu closes again if the item leaves composition, for
    // example when scrolled away and recreated.
    val isMenuExpanded = remember { mutableStateOf(false) }

    // The mode button is unweighted and measured first. Play and shuffle then split the remaining
    // width 1.2 to 0.8, which is 60% and 40%.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. Play All Button
        Button(
            onClick = { model.playAll(shuffle = false) },
            modifier = Modifier
                .weight(1.2f)
                .height(44.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) {
            Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(6.dp))
            // itemCount is the paged snapshot's current size, so the shown number can change as
            // more pages load.
            Text("播放 (${items.itemCount})", fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        }

        // 2. Shuffle Button
        Surface(
            onClick = { model.playAll(shuffle = true) },
            modifier = Modifier
                .weight(0.8f)
                .height(44.dp),
            shape = RoundedCornerShape(24.dp),
            color = containerColor,
            border = BorderStroke(0.5.dp, accentColor.copy(alpha = 0.1f))
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Shuffle, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(6.dp))
                Text("随机", fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.bodySmall, color = accentColor)
            }
        }

        // 3. Playback Mode Button (Dropdown)
        Box {
            // Opens the menu. DropdownMenu's dismiss callback is what sets the state back to
            // false.
            Surface(
                onClick = { isMenuExpanded.value = true },
                shape = RoundedCornerShape(24.dp),
                color = containerColor,
                border = BorderStroke(0.5.dp, accentColor.copy(alpha = 0.1f))
            ) {
                ShuffleContent(accentColor, state)
            }

            // Wrapping the menu in the same Box as the mode button anchors the dropdown to that
            // button. The background follows isActive: dark when true, white otherwise.
            DropdownMenu(
                expanded = isMenuExpanded.value,
                onDismissRequest = { isMenuExpanded.value = false },
                shape = RoundedCornerShape(16.dp),
                containerColor = if (isActive) Color(0xFF252525) else Color.White
            ) {
                // The shared MutableState is passed in so any menu item can close the menu after
                // choosing.
                DropdownItems(libraryModel, state, accentColor, isMenuExpanded)
            }
        }
    }
}

/**
 * Reading state.value inside this function makes it recompose whenever the playback mode changes.
 */
@Composable
private fun ShuffleContent(
    accentColor: Color,
    state: State<MusicUiState>,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Modes are matched as plain strings. Only REPEAT_ONE and REPEAT_ALL get their own icon,
        // and every other value, SHUFFLE and ALL included, shows the forward arrow.
        val modeIcon = when(state.value.playbackMode) {
            "REPEAT_ONE" -> Icons.Default.RepeatOne
            "REPEAT_ALL" -> Icons.Default.Repeat
            else -> Icons.Default.ArrowForward
        }
        Icon(modeIcon, null, modifier = Modifier.size(14.dp), tint = accentColor)
        Spacer(modifier = Modifier.width(4.dp))
        // The label table differs from the icon table: SHUFFLE has its own label here, and any
        // value not listed, ALL included, falls to the generic label.
        Text(
            text = when(state.value.playbackMode) {
                "REPEAT_ONE" -> "单曲"
                "REPEAT_ALL" -> "顺序"
                "SHUFFLE" -> "乱序"
                else -> "模式"
            },
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Bold,
            color = accentColor,
            maxLines = 1
        )
    }
}

/**
 * Closing goes through this helper so every menu item resets the same state object the
 * DropdownMenu reads.
 */
private fun setMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

@Composable
private fun ColumnScope.DropdownItems(
    libraryModel: LibraryViewModel,
    state: State<MusicUiState>,
    accentColor: Color,
    isMenuExpanded: MutableState<Boolean>,
) {
    // Each item writes its mode string through libraryModel and then closes the menu. The string
    // passed here is also what the tint check compares against, so the two must stay identical.
    DropdownMenuItem(
        text = { Text("顺序播放") },
        onClick = {
            libraryModel.setPlaybackMode("ALL")
            setMenuExpanded(isMenuExpanded, false)
        },
        leadingIcon = {
            Icon(
                Icons.Default.ArrowForward,
                null,
                tint = if (state.value.playbackMode == "ALL") accentColor else Color.Unspecified
            )
        }
    )
    DropdownMenuItem(
        text = { Text("单曲循环") },
        onClick = {
            libraryModel.setPlaybackMode("REPEAT_ONE")
            setMenuExpanded(isMenuExpanded, false)
        },
        leadingIcon = {
            Icon(
                Icons.Default.RepeatOne,
                null,
                tint = if (state.value.playbackMode == "REPEAT_ONE") accentColor else Color.Unspecified
            )
        }
    )
    DropdownMenuItem(
        text = { Text("列表循环") },
        onClick = {
            libraryModel.setPlaybackMode("REPEAT_ALL")
            setMenuExpanded(isMenuExpanded, false)
        },
        leadingIcon = {
            Icon(
                Icons.Default.Repeat,
                null,
                tint = if (state.value.playbackMode == "REPEAT_ALL") accentColor else Color.Unspecified
            )
        }
    )
    DropdownMenuItem(
        text = { Text("随机乱序") },
        onClick = {
            libraryModel.setPlaybackMode("SHUFFLE")
            setMenuExpanded(isMenuExpanded, false)
        },
        leadingIcon = {
            Icon(
                Icons.Default.Shuffle,
                null,
                tint = if (state.value.playbackMode == "SHUFFLE") accentColor else Color.Unspecified
            )
        }
    )
}
