package com.mimetix.monomusic.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A local or synced remote playlist. An id of 0 lets SQLite assign the key on insert.
 */
@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
    val originProvider: String? = null,
    val originSourceId: String? = null,
    val owner: String? = null,
    val isPublic: Boolean = false,
    val songCount: Long = 0,
    val duration: Long = 0,
    val coverArt: String? = null,
    val description: String? = null
)
