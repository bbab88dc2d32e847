package com.mimetix.monomusic.data.datasource

import com.mimetix.monomusic.data.db.SongEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

internal class BatchUpdateJob(
    private val source: WebDavDataSource
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val buffer = mutableListOf<SongEntity>()
        var lastFlushTime = System.currentTimeMillis()

        try {
            while (scope.isActive) {
                // Wait at most 1000 ms, so the time-based flush still runs when no songs arrive; a
                // null result means the wait timed out.
                val result = withTimeoutOrNull(1000) {
                    source.songUpdateChannel.receiveCatching()
                }
                var isClosed = false

                if (result != null) {
                    if (result.isClosed) {
                        isClosed = true
                    } else if (result.isSuccess) {
                        buffer.add(result.getOrThrow())
                    }
                }

                val currentTime = System.currentTimeMillis()
                val timeSinceLastFlush = currentTime - lastFlushTime

                // Flush at 10 buffered songs, after 1000 ms with anything pending, or on channel
                // close. For example, 3 songs held for 1.2 s are written.
                if (buffer.size >= 10 || (buffer.isNotEmpty() && timeSinceLastFlush >= 1000) || isClosed) {
                    if (buffer.isNotEmpty()) {
                        try {
                            // Pass a copy, since the buffer is cleared right after.
                            source.songDao.updateSongs(buffer.toList())
                        } catch (e: Exception) {
                        }
                        buffer.clear()
                    }
                    lastFlushTime = currentTime
                }

                // Leave only once the channel is closed and nothing remains buffered.
                if (isClosed && buffer.isEmpty()) {
                    break
                }
            }
        } catch (e: Exception) {
            // 出错时结束循环，剩余歌曲在 finally 中写入
        } finally {
            // Writes songs still buffered when the loop ends by cancellation or error.
            if (buffer.isNotEmpty()) {
                 try {
                    source.songDao.updateSongs(buffer)
                } catch (e: Exception) {
                }
            }
        }
    }
}
