/*
 * Updates one existing songs row from a SongEntity, finding it by id. All 36 columns are
 * overwritten with the entity's values, so a field left null or default in the entity replaces
 * what was stored. OR ABORT makes a constraint violation fail the statement, and an id with no
 * matching row changes nothing.
 */
package com.mimetix.monomusic.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class SongUpdateAdapter : EntityDeleteOrUpdateAdapter<SongEntity>() {
    /**
     * The SET list takes placeholders 1 to 36 in column order and the WHERE clause takes 37, for
     * 37 in all.
     */
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `songs` SET `id` = ?,`title` = ?,`artist` = ?,`album` = ?,`duration` = ?,`path` = ?,`contentUri` = ?,`albumArtUri` = ?,`isFavorite` = ?,`isAvailable` = ?,`isBlacklisted` = ?,`lyricOffset` = ?,`lastPlayedTime` = ?,`dateModified` = ?,`quality` = ?,`size` = ?,`bitrate` = ?,`sampleRate` = ?,`bitDepth` = ?,`format` = ?,`fileSize` = ?,`customTitle` = ?,`customArtist` = ?,`customAlbum` = ?,`customCoverUri` = ?,`customLyrics` = ?,`metadataVersion` = ?,`isRemote` = ?,`paletteColors` = ?,`generatedColor` = ?,`qualityTag` = ?,`qualityDetail` = ?,`titlePinyin` = ?,`artistPinyin` = ?,`originSourceId` = ?,`originProvider` = ? WHERE `id` = ?"

    /**
     * Positions 1 to 36 are bound exactly as in the insert adapters. A column change therefore has
     * to be made in all three song adapters and in the paging source's read code.
     */
    protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
        // The new id and the key in position 37 are both entity.id, so the update never moves a
        // row to another id.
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
        // Booleans are written as 1 or 0, and the paging source reads any nonzero value back as
        // true.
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
        // Int fields are widened to Long without changing the value, so a bitrate of 320 binds as
        // 320.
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
        // A null customLyrics binds NULL, which clears any stored lyrics text for this song.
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
        // generatedColor, also an Int, keeps its sign when widened.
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
        val _tmporiginProvider: String? = entity.originProvider
        if (_tmporiginProvider == null) {
            statement.bindNull(36)
        } else {
            statement.bindText(36, _tmporiginProvider)
        }
        // Position 37 fills the WHERE clause. Left unbound, the key would be NULL, and id = NULL
        // matches no row.
        statement.bindLong(37, entity.id)
    }
}
