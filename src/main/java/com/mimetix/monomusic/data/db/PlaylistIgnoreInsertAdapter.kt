/*
 * Inserts one PlaylistEntity into playlists with OR IGNORE. When the row would break a constraint,
 * SQLite skips it without an error and the stored row stays unchanged. Apart from the conflict
 * clause, the SQL and the binding match the abort variant placeholder for placeholder.
 */
package com.mimetix.monomusic.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PlaylistIgnoreInsertAdapter : EntityInsertAdapter<PlaylistEntity>() {
    /**
     * As in the abort variant, nullif maps an id of 0 to NULL, and the other eleven values are
     * inserted as bound.
     */
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `playlists` (`id`,`name`,`createdAt`,`remoteId`,`originProvider`,`originSourceId`,`owner`,`isPublic`,`songCount`,`duration`,`coverArt`,`description`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Indices start at 1 and must match the column list, so renaming or adding a column means
     * changing both the SQL and every later index.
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
        // isPublic becomes 1 for true and 0 for false.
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
    }
}
