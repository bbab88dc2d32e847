/*
 * Produces an action that, when run, stores one fixed playlist into a shared selection state.
 */
package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.runtime.MutableState
import com.mimetix.monomusic.data.db.PlaylistEntity

// 选择播放列表：将该歌单设为选中歌单
internal class SelectPlaylistAction(
    private val playlist: PlaylistEntity,
    private val selectedPlaylist: MutableState<PlaylistEntity?>,
) : () -> Unit {
    /**
     * Overwrites any earlier selection.
     */
    override fun invoke() {
        selectedPlaylist.value = playlist
    }
}
