package com.mimetix.monomusic.data.db

import androidx.room.Entity

/**
 * Links a song to a playlist; rowid order is the order the links were added.
 */
@Entity(tableName = "playlist_song_cross_ref", primaryKeys = ["playlistId", "songId"])
data class PlaylistSongCrossRef(
    val playlistId: Long,
    val songId: Long
)
