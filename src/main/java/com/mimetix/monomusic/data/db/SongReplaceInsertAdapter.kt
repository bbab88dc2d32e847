/*
 * Writes one SongEntity into songs with OR REPLACE. When a stored row conflicts, SQLite deletes it
 * and inserts this one, so the written row holds only the entity's values. All 36 columns are
 * written, so fields such as isFavorite, lastPlayedTime or the custom fields take whatever the
 * entity carries. A caller that wants to keep stored values must copy them into the entity first.
 */
package com.mimetix.monomusic.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SongReplaceInsertAdapter : EntityInsertAdapter<SongEntity>() {
    /**
     * The VALUES list has 36 placeholders, one per column in the listed order, and bind must set
     * each of them.
     */
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `songs` (`id`,`title`,`artist`,`album`,`duration`,`path`,`contentUri`,`albumArtUri`,`isFavorite`,`isAvailable`,`isBlacklisted`,`lyricOffset`,`lastPlayedTime`,`dateModified`,`quality`,`size`,`bitrate`,`sampleRate`,`bitDepth`,`format`,`fileSize`,`customTitle`,`customArtist`,`customAlbum`,`customCoverUri`,`customLyrics`,`metadataVersion`,`isRemote`,`paletteColors`,`generatedColor`,`qualityTag`,`qualityDetail`,`titlePinyin`,`artistPinyin`,`originSourceId`,`originProvider`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Binding matches the ignore and update adapters: nullable text binds NULL when absent,
     * Booleans become 1 or 0, and Int fields are widened to Long.
     */
    protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
        // id is bound as given with no nullif, so an id of 0 is written as 0.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.artist)
        statement.bindText(4, entity.album)
        statement.bindLong(5, entity.duration)
        statement.bindText(6, entity.path)
        statement.bindText(7, entity.contentUri)
        val _tmpalbumArtUri: String? = entity.albumArtUri
        if (_tmpalbumArtUri == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpalbumArtUri)
        }
        // isFavorite is stored as 1 or 0, and isAvailable, isBlacklisted and isRemote below use
        // the same mapping.
        val _tmp: Int = when { entity.isFavorite -> 1 else -> 0 }
        statement.bindLong(9, _tmp.toLong())
        val _tmp_1: Int = when { entity.isAvailable -> 1 else -> 0 }
        statement.bindLong(10, _tmp_1.toLong())
        val _tmp_2: Int = when { entity.isBlacklisted -> 1 else -> 0 }
        statement.bindLong(11, _tmp_2.toLong())
        statement.bindLong(12, entity.lyricOffset)
        statement.bindLong(13, entity.lastPlayedTime)
        statement.bindLong(14, entity.dateModified)
        statement.bindText(15, entity.quality)
        statement.bindLong(16, entity.size)
        // bitrate, sampleRate and bitDepth are Int fields widened to Long with no change in value.
        statement.bindLong(17, entity.bitrate.toLong())
        statement.bindLong(18, entity.sampleRate.toLong())
        statement.bindLong(19, entity.bitDepth.toLong())
        statement.bindText(20, entity.format)
        statement.bindLong(21, entity.fileSize)
        val _tmpcustomTitle: String? = entity.customTitle
        if (_tmpcustomTitle == null) {
            statement.bindNull(22)
        } else {
            statement.bindText(22, _tmpcustomTitle)
        }
        val _tmpcustomArtist: String? = entity.customArtist
        if (_tmpcustomArtist == null) {
            statement.bindNull(23)
        } else {
            statement.bindText(23, _tmpcustomArtist)
        }
        val _tmpcustomAlbum: String? = entity.customAlbum
        if (_tmpcustomAlbum == null) {
            statement.bindNull(24)
        } else {
            statement.bindText(24, _tmpcustomAlbum)
        }
        val _tmpcustomCoverUri: String? = entity.customCoverUri
        if (_tmpcustomCoverUri == null) {
            statement.bindNull(25)
        } else {
            statement.bindText(25, _tmpcustomCoverUri)
        }
        // Placeholders 22 to 26 take the five custom fields. A null in the entity clears any
        // stored value, since the row is rewritten whole.
        val _tmpcustomLyrics: String? = entity.customLyrics
        if (_tmpcustomLyrics == null) {
            statement.bindNull(26)
        } else {
            statement.bindText(26, _tmpcustomLyrics)
        }
        statement.bindLong(27, entity.metadataVersion.toLong())
        val _tmp_3: Int = when { entity.isRemote -> 1 else -> 0 }
        statement.bindLong(28, _tmp_3.toLong())
        val _tmppaletteColors: String? = entity.paletteColors
        if (_tmppaletteColors == null) {
            statement.bindNull(29)
        } else {
            statement.bindText(29, _tmppaletteColors)
        }
        // generatedColor is an Int, and widening keeps negative values, so -1 is stored as -1.
        statement.bindLong(30, entity.generatedColor.toLong())
        val _tmpqualityTag: String? = entity.qualityTag
        if (_tmpqualityTag == null) {
            statement.bindNull(31)
        } else {
            statement.bindText(31, _tmpqualityTag)
        }
        val _tmpqualityDetail: String? = entity.qualityDetail
        if (_tmpqualityDetail == null) {
            statement.bindNull(32)
        } else {
            statement.bindText(32, _tmpqualityDetail)
        }
        val _tmptitlePinyin: String? = entity.titlePinyin
        if (_tmptitlePinyin == null) {
            statement.bindNull(33)
        } else {
            statement.bindText(33, _tmptitlePinyin)
        }
        val _tmpartistPinyin: String? = entity.artistPinyin
        if (_tmpartistPinyin == null) {
            statement.bindNull(34)
        } else {
            statement.bindText(34, _tmpartistPinyin)
        }
        val _tmporiginSourceId: String? = entity.originSourceId
        if (_tmporiginSourceId == null) {
            statement.bindNull(35)
        } else {
            statement.bindText(35, _tmporiginSourceId)
        }
        // originProvider fills the last placeholder, 36.
        val _tmporiginProvider: String? = entity.originProvider
        if (_tmporiginProvider == null) {
            statement.bindNull(36)
        } else {
            statement.bindText(36, _tmporiginProvider)
        }
    }
}
