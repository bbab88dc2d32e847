/*
 * Rewrites an existing playlists row from a PlaylistEntity, matching the row by id. The statement
 * sets all twelve columns and uses OR ABORT, so a constraint violation fails the update. When no
 * row has that id, nothing changes.
 */
package com.mimetix.monomusic.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class PlaylistUpdateAdapter : EntityDeleteOrUpdateAdapter<PlaylistEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `playlists` SET `id` = ?,`name` = ?,`createdAt` = ?,`remoteId` = ?,`originProvider` = ?,`originSourceId` = ?,`owner` = ?,`isPublic` = ?,`songCount` = ?,`duration` = ?,`coverArt` = ?,`description` = ? WHERE `id` = ?"

    /**
     * Placeholders 1 to 12 follow the SET list and repeat the insert adapters' binding, including
     * NULL for absent optional fields and 1 or 0 for isPublic.
     */
    protected override fun bind(statement: SQLiteStatement, entity: PlaylistEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        val _tmpremoteId: String? = entity.remoteId
        if (_tmpremoteId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpremoteId)
        }
        val _tmporiginProvider: String? = entity.originProvider
        if (_tmporiginProvider == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmporiginProvider)
        }
        val _tmporiginSourceId: String? = entity.originSourceId
        if (_tmporiginSourceId == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmporiginSourceId)
        }
        val _tmpowner: String? = entity.owner
        if (_tmpowner == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpowner)
        }
        val _tmp: Int = when { entity.isPublic -> 1 else -> 0 }
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.songCount)
        statement.bindLong(10, entity.duration)
        val _tmpcoverArt: String? = entity.coverArt
        if (_tmpcoverArt == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpcoverArt)
        }
        val _tmpdescription: String? = entity.description
        if (_tmpdescription == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmpdescription)
        }
        // Placeholder 13 is the WHERE key. Because position 1 also gets entity.id, the matched row
        // keeps its id: an entity with id 4 sets id = 4 where id = 4.
        statement.bindLong(13, entity.id)
    }
}
