/*
 * Binds one playlist to a manage callback, yielding an action with no arguments.
 */
package com.mimetix.monomusic.ui.screens.tabs

import com.mimetix.monomusic.data.db.PlaylistEntity

// 播放列表管理
internal class PlaylistManageAction(
    private val onPlaylistManage: (PlaylistEntity) -> Unit,
    private val playlist: PlaylistEntity,
) : () -> Unit {
    /**
     * Forwards the stored playlist.
     */
    override fun invoke() {
        onPlaylistManage(playlist)
    }
}
