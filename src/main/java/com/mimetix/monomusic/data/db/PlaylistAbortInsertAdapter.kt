/*
 * Inserts one PlaylistEntity into playlists with OR ABORT, so a constraint conflict makes the
 * statement fail instead of skipping or replacing the row. createQuery gives the SQL, and bind
 * fills its twelve placeholders from the entity in column order.
 */
package com.mimetix.monomusic.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PlaylistAbortInsertAdapter : EntityInsertAdapter<PlaylistEntity>() {
    /**
     * nullif(?, 0) turns an id of 0 into NULL. An entity with id 0 is therefore inserted without
     * an explicit key, while an id such as 7 is kept as given.
     */
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `playlists` (`id`,`name`,`createdAt`,`remoteId`,`originProvider`,`originSourceId`,`owner`,`isPublic`,`songCount`,`duration`,`coverArt`,`description`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PlaylistEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        val _tmpremoteId: String? = entity.remoteId
        // Nullable fields bind an explicit NULL, because bindText takes only non-null text.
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
        // isPublic is stored as 1 for true and 0 for false.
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
