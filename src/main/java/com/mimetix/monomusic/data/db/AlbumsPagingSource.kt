/*
 * Maps each page of an album summary query into AlbumAggregate objects. LimitOffsetPagingSource
 * wraps the source query in a row window and calls convertRows for each page. convertRows runs
 * that windowed query on the DAO's database and builds one object per row, in row order. Columns
 * are read by position, so the query must select album, artist, song count, first song URI, total
 * duration and first song path, in that order.
 */
package com.mimetix.monomusic.data.db

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

class AlbumsPagingSource(
  sourceQuery: RoomRawQuery,
  private val dao: SongDao,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<AlbumAggregate>(sourceQuery, db, *tables) {
    /**
     * The two flags ask performSuspending for a read-only connection outside a transaction, and
     * the list the block builds is the page.
     */
    protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<AlbumAggregate> = performSuspending(dao.__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
            // Fixed positions replace a lookup by name, so adding or reordering a selected column
            // shifts every later field into the wrong property.
            val _columnIndexOfAlbum: Int = 0
            val _columnIndexOfArtist: Int = 1
            val _columnIndexOfSongCount: Int = 2
            val _columnIndexOfFirstSongUri: Int = 3
            val _columnIndexOfTotalDuration: Int = 4
            val _columnIndexOfFirstSongPath: Int = 5
            val _result: MutableList<AlbumAggregate> = mutableListOf()
            while (_stmt.step()) {
                val _item: AlbumAggregate
                val _tmpAlbum: String
                _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
                val _tmpArtist: String
                _tmpArtist = _stmt.getText(_columnIndexOfArtist)
                val _tmpSongCount: Int
                // Counts come back as 64-bit values and are narrowed to the Int fields of
                // AlbumAggregate.
                _tmpSongCount = _stmt.getLong(_columnIndexOfSongCount).toInt()
                val _tmpFirstSongUri: String?
                if (_stmt.isNull(_columnIndexOfFirstSongUri)) {
                    _tmpFirstSongUri = null
                } else {
                    _tmpFirstSongUri = _stmt.getText(_columnIndexOfFirstSongUri)
                }
                val _tmpTotalDuration: Int
                _tmpTotalDuration = _stmt.getLong(_columnIndexOfTotalDuration).toInt()
                val _tmpFirstSongPath: String?
                if (_stmt.isNull(_columnIndexOfFirstSongPath)) {
                    _tmpFirstSongPath = null
                } else {
                    _tmpFirstSongPath = _stmt.getText(_columnIndexOfFirstSongPath)
                }
                _item = AlbumAggregate(_tmpAlbum,_tmpArtist,_tmpSongCount,_tmpFirstSongUri,_tmpTotalDuration,_tmpFirstSongPath)
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }
}
