/*
 * Maps each page of an artist summary query into ArtistAggregate objects, the same way the album
 * source works. The inherited paging base wraps the query in a row window, and convertRows steps
 * through the result and builds one object per row. Positions are fixed, so the query must select
 * artist, song count, first song URI, album count and first song path, in that order.
 */
package com.mimetix.monomusic.data.db

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

class ArtistsPagingSource(
  sourceQuery: RoomRawQuery,
  private val dao: SongDao,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<ArtistAggregate>(sourceQuery, db, *tables) {
    protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ArtistAggregate> = performSuspending(dao.__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // Arguments are bound before the first step, because SQLite reads a placeholder left
        // unbound as NULL.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
            val _columnIndexOfArtist: Int = 0
            val _columnIndexOfSongCount: Int = 1
            val _columnIndexOfFirstSongUri: Int = 2
            val _columnIndexOfAlbumCount: Int = 3
            val _columnIndexOfFirstSongPath: Int = 4
            val _result: MutableList<ArtistAggregate> = mutableListOf()
            // An empty result, such as a page past the last artist, leaves the loop at once and
            // returns an empty list.
            while (_stmt.step()) {
                val _item: ArtistAggregate
                val _tmpArtist: String
                _tmpArtist = _stmt.getText(_columnIndexOfArtist)
                val _tmpSongCount: Int
                _tmpSongCount = _stmt.getLong(_columnIndexOfSongCount).toInt()
                val _tmpFirstSongUri: String?
                if (_stmt.isNull(_columnIndexOfFirstSongUri)) {
                    _tmpFirstSongUri = null
                } else {
                    _tmpFirstSongUri = _stmt.getText(_columnIndexOfFirstSongUri)
                }
                val _tmpAlbumCount: Int
                // The album count, like the song count, is read as a Long and narrowed to Int.
                _tmpAlbumCount = _stmt.getLong(_columnIndexOfAlbumCount).toInt()
                val _tmpFirstSongPath: String?
                if (_stmt.isNull(_columnIndexOfFirstSongPath)) {
                    _tmpFirstSongPath = null
                } else {
                    _tmpFirstSongPath = _stmt.getText(_columnIndexOfFirstSongPath)
                }
                _item = ArtistAggregate(_tmpArtist,_tmpSongCount,_tmpFirstSongUri,_tmpAlbumCount,_tmpFirstSongPath)
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }
}
