package com.mimetix.monomusic.data.datasource

import com.mimetix.monomusic.data.db.SongEntity
import kotlinx.coroutines.channels.ChannelResult

suspend fun WebDavDataSource.receiveUpdate(): ChannelResult<SongEntity> {
    // Returns a closed result instead of throwing once updateChannel is closed.
    return updateChannel.receiveCatching()
}
