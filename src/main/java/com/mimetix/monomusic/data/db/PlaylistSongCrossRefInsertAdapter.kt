/*
 * Stores one playlist-to-song link as a pair of ids. With OR REPLACE, a pair that conflicts with
 * an existing row replaces that row instead of failing.
 */
package com.mimetix.monomusic.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PlaylistSongCrossRefInsertAdapter : EntityInsertAdapter<PlaylistSongCrossRef>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `playlist_song_cross_ref` (`playlistId`,`songId`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PlaylistSongCrossRef) {
        statement.bindLong(1, entity.playlistId)
        statement.bindLong(2, entity.songId)
    }
}
