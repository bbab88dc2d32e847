/*
 * Maps each page of a songs query into SongEntity objects for paged lists. The inherited
 * LimitOffsetPagingSource wraps the source query in a row window and calls convertRows for each
 * page. convertRows runs the windowed query on the DAO's database, finds every needed column by
 * name once, then steps through the rows and builds one SongEntity per row in order. Unlike the
 * album and artist sources, it does not depend on the SELECT order, only on all 36 column names
 * being present.
 */
package com.mimetix.monomusic.data.db

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

class SongsPagingSource(
  sourceQuery: RoomRawQuery,
  private val dao: SongDao,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<SongEntity>(sourceQuery, db, *tables) {
    /**
     * Runs under performSuspending with a read-only connection and no transaction, and the list
     * built in the block is returned as the page.
     */
    protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<SongEntity> = performSuspending(dao.__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // Arguments are bound before stepping, and the column lookups below use only the result's
        // column names.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
            // Each lookup resolves a name to its position in the result. A missing column throws
            // before any row is read, so a query that drops any of these 36 names fails the whole
            // page load.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
            val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
            val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
            val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
            val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
            val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
            val _columnIndexOfAlbumArtUri: Int = getColumnIndexOrThrow(_stmt, "albumArtUri")
            val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
            val _columnIndexOfIsAvailable: Int = getColumnIndexOrThrow(_stmt, "isAvailable")
            val _columnIndexOfIsBlacklisted: Int = getColumnIndexOrThrow(_stmt, "isBlacklisted")
            val _columnIndexOfLyricOffset: Int = getColumnIndexOrThrow(_stmt, "lyricOffset")
            val _columnIndexOfLastPlayedTime: Int = getColumnIndexOrThrow(_stmt, "lastPlayedTime")
            val _columnIndexOfDateModified: Int = getColumnIndexOrThrow(_stmt, "dateModified")
            val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
            val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
            val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
            val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
            val _columnIndexOfBitDepth: Int = getColumnIndexOrThrow(_stmt, "bitDepth")
            val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
            val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
            val _columnIndexOfCustomTitle: Int = getColumnIndexOrThrow(_stmt, "customTitle")
            val _columnIndexOfCustomArtist: Int = getColumnIndexOrThrow(_stmt, "customArtist")
            val _columnIndexOfCustomAlbum: Int = getColumnIndexOrThrow(_stmt, "customAlbum")
            val _columnIndexOfCustomCoverUri: Int = getColumnIndexOrThrow(_stmt, "customCoverUri")
            val _columnIndexOfCustomLyrics: Int = getColumnIndexOrThrow(_stmt, "customLyrics")
            val _columnIndexOfMetadataVersion: Int = getColumnIndexOrThrow(_stmt, "metadataVersion")
            val _columnIndexOfIsRemote: Int = getColumnIndexOrThrow(_stmt, "isRemote")
            val _columnIndexOfPaletteColors: Int = getColumnIndexOrThrow(_stmt, "paletteColors")
            val _columnIndexOfGeneratedColor: Int = getColumnIndexOrThrow(_stmt, "generatedColor")
            val _columnIndexOfQualityTag: Int = getColumnIndexOrThrow(_stmt, "qualityTag")
            val _columnIndexOfQualityDetail: Int = getColumnIndexOrThrow(_stmt, "qualityDetail")
            val _columnIndexOfTitlePinyin: Int = getColumnIndexOrThrow(_stmt, "titlePinyin")
            val _columnIndexOfArtistPinyin: Int = getColumnIndexOrThrow(_stmt, "artistPinyin")
            val _columnIndexOfOriginSourceId: Int = getColumnIndexOrThrow(_stmt, "originSourceId")
            val _columnIndexOfOriginProvider: Int = getColumnIndexOrThrow(_stmt, "originProvider")
            // Rows are appended in the order the query returns them, so the page keeps the source
            // query's sort.
            val _result: MutableList<SongEntity> = mutableListOf()
            // step returns false after the last row, so a page beyond the end of the table returns
            // an empty list.
            while (_stmt.step()) {
                val _item: SongEntity
                val _tmpId: Long
                // id and the other Long fields are read directly. The non-null text fields below
                // use getText without a NULL check, matching their non-null types in SongEntity.
                _tmpId = _stmt.getLong(_columnIndexOfId)
                val _tmpTitle: String
                _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                val _tmpArtist: String
                _tmpArtist = _stmt.getText(_columnIndexOfArtist)
                val _tmpAlbum: String
                _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
                val _tmpDuration: Long
                _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
                val _tmpPath: String
                _tmpPath = _stmt.getText(_columnIndexOfPath)
                val _tmpContentUri: String
                _tmpContentUri = _stmt.getText(_columnIndexOfContentUri)
                // Nullable text columns are checked with isNull first, so a SQL NULL becomes a
                // Kotlin null instead of going through getText.
                val _tmpAlbumArtUri: String?
                if (_stmt.isNull(_columnIndexOfAlbumArtUri)) {
                    _tmpAlbumArtUri = null
                } else {
                    _tmpAlbumArtUri = _stmt.getText(_columnIndexOfAlbumArtUri)
                }
                val _tmpIsFavorite: Boolean
                val _tmp: Int
                // Flags are stored as integers, and any nonzero value reads as true: both 1 and 2
                // give true, and only 0 gives false.
                _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
                _tmpIsFavorite = _tmp != 0
                val _tmpIsAvailable: Boolean
                val _tmp_1: Int
                _tmp_1 = _stmt.getLong(_columnIndexOfIsAvailable).toInt()
                _tmpIsAvailable = _tmp_1 != 0
                val _tmpIsBlacklisted: Boolean
                val _tmp_2: Int
                _tmp_2 = _stmt.getLong(_columnIndexOfIsBlacklisted).toInt()
                _tmpIsBlacklisted = _tmp_2 != 0
                val _tmpLyricOffset: Long
                _tmpLyricOffset = _stmt.getLong(_columnIndexOfLyricOffset)
                val _tmpLastPlayedTime: Long
                // lastPlayedTime and dateModified stay Long with no conversion.
                _tmpLastPlayedTime = _stmt.getLong(_columnIndexOfLastPlayedTime)
                val _tmpDateModified: Long
                _tmpDateModified = _stmt.getLong(_columnIndexOfDateModified)
                val _tmpQuality: String
                _tmpQuality = _stmt.getText(_columnIndexOfQuality)
                val _tmpSize: Long
                _tmpSize = _stmt.getLong(_columnIndexOfSize)
                val _tmpBitrate: Int
                // bitrate, sampleRate and bitDepth arrive as 64-bit values and are narrowed with
                // toInt, which keeps the low 32 bits. The adapters write them from Int fields, so
                // values they stored come back unchanged.
                _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
                val _tmpSampleRate: Int
                _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
                val _tmpBitDepth: Int
                _tmpBitDepth = _stmt.getLong(_columnIndexOfBitDepth).toInt()
                val _tmpFormat: String
                _tmpFormat = _stmt.getText(_columnIndexOfFormat)
                val _tmpFileSize: Long
                _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
                // The five custom fields use the same NULL check, so an unset custom field comes
                // back as null.
                val _tmpCustomTitle: String?
                if (_stmt.isNull(_columnIndexOfCustomTitle)) {
                    _tmpCustomTitle = null
                } else {
                    _tmpCustomTitle = _stmt.getText(_columnIndexOfCustomTitle)
                }
                val _tmpCustomArtist: String?
                if (_stmt.isNull(_columnIndexOfCustomArtist)) {
                    _tmpCustomArtist = null
                } else {
                    _tmpCustomArtist = _stmt.getText(_columnIndexOfCustomArtist)
                }
                val _tmpCustomAlbum: String?
                if (_stmt.isNull(_columnIndexOfCustomAlbum)) {
                    _tmpCustomAlbum = null
                } else {
                    _tmpCustomAlbum = _stmt.getText(_columnIndexOfCustomAlbum)
                }
                val _tmpCustomCoverUri: String?
                if (_stmt.isNull(_columnIndexOfCustomCoverUri)) {
                    _tmpCustomCoverUri = null
                } else {
                    _tmpCustomCoverUri = _stmt.getText(_columnIndexOfCustomCoverUri)
                }
                val _tmpCustomLyrics: String?
                if (_stmt.isNull(_columnIndexOfCustomLyrics)) {
                    _tmpCustomLyrics = null
                } else {
                    _tmpCustomLyrics = _stmt.getText(_columnIndexOfCustomLyrics)
                }
                val _tmpMetadataVersion: Int
                // metadataVersion is narrowed to Int the same way as bitrate.
                _tmpMetadataVersion = _stmt.getLong(_columnIndexOfMetadataVersion).toInt()
                val _tmpIsRemote: Boolean
                val _tmp_3: Int
                // isRemote follows the same nonzero rule as the other flags.
                _tmp_3 = _stmt.getLong(_columnIndexOfIsRemote).toInt()
                _tmpIsRemote = _tmp_3 != 0
                val _tmpPaletteColors: String?
                if (_stmt.isNull(_columnIndexOfPaletteColors)) {
                    _tmpPaletteColors = null
                } else {
                    _tmpPaletteColors = _stmt.getText(_columnIndexOfPaletteColors)
                }
                val _tmpGeneratedColor: Int
                // generatedColor is narrowed back to Int, and a color written as -1 reads back as
                // -1 because toInt keeps the low 32 bits.
                _tmpGeneratedColor = _stmt.getLong(_columnIndexOfGeneratedColor).toInt()
                val _tmpQualityTag: String?
                if (_stmt.isNull(_columnIndexOfQualityTag)) {
                    _tmpQualityTag = null
                } else {
                    _tmpQualityTag = _stmt.getText(_columnIndexOfQualityTag)
                }
                val _tmpQualityDetail: String?
                if (_stmt.isNull(_columnIndexOfQualityDetail)) {
                    _tmpQualityDetail = null
                } else {
                    _tmpQualityDetail = _stmt.getText(_columnIndexOfQualityDetail)
                }
                val _tmpTitlePinyin: String?
                if (_stmt.isNull(_columnIndexOfTitlePinyin)) {
                    _tmpTitlePinyin = null
                } else {
                    _tmpTitlePinyin = _stmt.getText(_columnIndexOfTitlePinyin)
                }
                val _tmpArtistPinyin: String?
                if (_stmt.isNull(_columnIndexOfArtistPinyin)) {
                    _tmpArtistPinyin = null
                } else {
                    _tmpArtistPinyin = _stmt.getText(_columnIndexOfArtistPinyin)
                }
                // originSourceId and originProvider, like the other nullable columns, come back
                // null when the stored value is NULL.
                val _tmpOriginSourceId: String?
                if (_stmt.isNull(_columnIndexOfOriginSourceId)) {
                    _tmpOriginSourceId = null
                } else {
                    _tmpOriginSourceId = _stmt.getText(_columnIndexOfOriginSourceId)
                }
                val _tmpOriginProvider: String?
                if (_stmt.isNull(_columnIndexOfOriginProvider)) {
                    _tmpOriginProvider = null
                } else {
                    _tmpOriginProvider = _stmt.getText(_columnIndexOfOriginProvider)
                }
                // SongEntity is built positionally, so these 36 arguments must stay in the order
                // of its constructor parameters. Two swapped String arguments, such as title and
                // artist, would still compile.
                _item = SongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpPath,_tmpContentUri,_tmpAlbumArtUri,_tmpIsFavorite,_tmpIsAvailable,_tmpIsBlacklisted,_tmpLyricOffset,_tmpLastPlayedTime,_tmpDateModified,_tmpQuality,_tmpSize,_tmpBitrate,_tmpSampleRate,_tmpBitDepth,_tmpFormat,_tmpFileSize,_tmpCustomTitle,_tmpCustomArtist,_tmpCustomAlbum,_tmpCustomCoverUri,_tmpCustomLyrics,_tmpMetadataVersion,_tmpIsRemote,_tmpPaletteColors,_tmpGeneratedColor,_tmpQualityTag,_tmpQualityDetail,_tmpTitlePinyin,_tmpArtistPinyin,_tmpOriginSourceId,_tmpOriginProvider)
                _result.add(_item)
            }
            _result
        } finally {
            // Closing in finally frees the statement even when a column lookup or a row read
            // throws.
            _stmt.close()
        }
    }
}
