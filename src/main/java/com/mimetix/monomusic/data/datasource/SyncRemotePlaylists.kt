package com.mimetix.monomusic.data.datasource

import com.mimetix.monomusic.data.db.PlaylistEntity
import com.mimetix.monomusic.data.db.PlaylistSongCrossRef
import com.mimetix.monomusic.data.subsonic.Playlist
import com.mimetix.monomusic.data.subsonic.SubsonicManager
import com.mimetix.monomusic.data.subsonic.SubsonicService
import com.mimetix.monomusic.utils.SubsonicSource

internal suspend fun SubsonicDataSource.syncRemotePlaylists(
    remotePlaylists: List<Playlist>,
    finalSourceId: String,
    service: SubsonicService,
    source: SubsonicSource,
) {
    remotePlaylists.forEach { remotePl ->
        val existing = songDao.getPlaylistByRemoteId(remotePl.id, finalSourceId)
        // Matching is by remote id within this source id, so the same remote id on another server
        // yields a separate playlist.
        val playlistId = if (existing != null) {
            songDao.updatePlaylists(
                listOf(
                    existing.copy(
                        name = remotePl.name,
                        owner = remotePl.owner,
                        isPublic = remotePl.public == true,
                        songCount = remotePl.songCount,
                        duration = remotePl.duration,
                        coverArt = remotePl.coverArt,
                        comment = remotePl.comment
                    )
                )
            )
            existing.id
        } else {
            val newId = songDao.createPlaylist(
                PlaylistEntity(
                    name = remotePl.name,
                    remoteId = remotePl.id,
                    source = "SUBSONIC",
                    sourceId = finalSourceId,
                    owner = remotePl.owner,
                    isPublic = remotePl.public == true,
                    songCount = remotePl.songCount,
                    duration = remotePl.duration,
                    coverArt = remotePl.coverArt,
                    comment = remotePl.comment
                )
            )
            newId
        }
        // Replace the local track list with the remote one when the server returns entries
        service.getPlaylist(remotePl.id).onSuccess { playlistDetail ->
            val songs = playlistDetail?.entry.orEmpty()
            // An empty entry list, or a failed fetch, leaves the existing track links untouched;
            // only the metadata above is refreshed.
            if (songs.isNotEmpty()) {
                // Song rows are saved before the cross-refs are written so that every ref points
                // at a stored song.
                val localSongs = SubsonicManager.toSongs(songs, source)
                saveSubsonicSongs(localSongs, source)
                // Old links are cleared first so the remote order replaces the local list without
                // duplicates.
                songDao.deletePlaylistSongs(playlistId)
                val mutable = localSongs.map { PlaylistSongCrossRef(playlistId, it.id) }
                songDao.addSongsToPlaylist(mutable)
            }
        }
    }
}
