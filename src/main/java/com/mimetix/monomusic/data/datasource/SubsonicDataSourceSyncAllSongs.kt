package com.mimetix.monomusic.data.datasource

import com.mimetix.monomusic.data.toEntity
import com.mimetix.monomusic.data.subsonic.SubsonicManager
import com.mimetix.monomusic.utils.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Full sync: download all songs from all Subsonic servers and insert into DB with sourceType = SUBSONIC.
 * Paginates through each server's full music library.
 */
suspend fun SubsonicDataSource.syncAllSongs(
    onProgress: (songsLoaded: Int, songsInBatch: Int, isComplete: Boolean) -> Unit,
    pageSize: Int = 500
) = withContext(Dispatchers.IO) {
    val sources = SettingsManager.subsonicSources.value
        .filter { it.enabled }
    if (sources.isEmpty()) {
        // Completion is still reported when no source is enabled, so callers waiting for
        // isComplete are not left hanging.
        onProgress(0, 0, true)
        return@withContext
    }

    var totalLoaded = 0

    for (source in sources) {
        val service = SubsonicManager.getService(source)
        var offset = 0

        while (true) {
            val result = service.searchSongs(offset, pageSize)
            if (result.isSuccess) {
                val batch = result.getOrThrow()
                // When the library size is an exact multiple of pageSize, the final full page
                // triggers one more request, and its empty result ends the loop here.
                if (batch.isEmpty()) break

                val songs = SubsonicManager.toSongs(batch, source)

                // Normalize baseUrl
                val normalizedBaseUrl = if (source.url.endsWith("/")) source.url else "${source.url}/"
                // If the URL cannot be parsed, the unparsed string with its added slash is stored
                // instead.
                val validBaseUrl = normalizedBaseUrl.toHttpUrlOrNull()?.toString() ?: normalizedBaseUrl

                val entities = songs.map { song ->
                    song.toEntity().copy(
                        isRemote = true,
                        sourceBaseUrl = validBaseUrl,
                        sourceType = "SUBSONIC"
                    )
                }
                songDao.insertSongsIgnore(entities)

                totalLoaded += batch.size
                offset += batch.size
                onProgress(totalLoaded, batch.size, false)
                // A page shorter than pageSize marks the end of this server. With pageSize 500 and
                // 1200 songs, the fetches return 500, 500 and 200, then stop.
                if (batch.size < pageSize) break // Reached end of this server
            } else {
                // A failed page stops only this server. Remaining servers still sync, and
                // completion is still reported.
                result.exceptionOrNull()?.printStackTrace()
                break
            }
        }
    }
    onProgress(totalLoaded, 0, true)
}
