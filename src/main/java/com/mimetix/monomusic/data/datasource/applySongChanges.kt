package com.mimetix.monomusic.data.datasource

import com.mimetix.monomusic.data.db.SongEntity

/**
 * Empty lists yield no chunks, so the DAO is not called for them.
 */
suspend fun WebDavDataSource.applySongChanges(
    idsToDelete: List<Long>,
    toInsert: List<SongEntity>,
    toUpdate: List<SongEntity>
) {
    // Delete, insert and update in batches of 100
    idsToDelete.chunked(100).forEach { songDao.deleteSongsByIds(it) }
    toInsert.chunked(100).forEach { songDao.insertSongsIgnore(it) }
    toUpdate.chunked(100).forEach { songDao.updateSongs(it) }
}
