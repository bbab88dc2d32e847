/*
 * Converts Subsonic items into app Song objects, creating one SubsonicService per source
 * configuration. getService caches services by id, url, user and password, and every cached
 * service shares one OkHttpClient. toSong uses that service for stream and cover URLs, then
 * derives an id, converts units and ranks the audio quality. toSongs maps a whole list, skipping
 * directories.
 */
package com.mimetix.monomusic.data.subsonic

import android.net.Uri
import com.mimetix.monomusic.data.AudioQuality
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.utils.FormatUtils
import com.mimetix.monomusic.utils.SubsonicSource
import okhttp3.OkHttpClient

object SubsonicManager {
    /**
     * Keyed by source.id with its url and credentials, so a source whose url or credentials
     * change gets a new service.
     */
    private val serviceCache = mutableMapOf<List<String>, SubsonicService>()
    private val httpClient = OkHttpClient()

    fun getService(source: SubsonicSource): SubsonicService {
        // List keys compare element by element, so changing only the password adds a new service
        // beside the old one.
        return serviceCache.getOrPut(listOf(source.id, source.url, source.user, source.pass)) {
            SubsonicService(source.url, source.user, source.pass, httpClient)
        }
    }

    fun getCoverArtUrl(source: SubsonicSource, coverArtId: String, size: Int? = null): String {
        return getService(source).getCoverArtUrl(coverArtId, size)
    }

    fun getHighResCoverUri(uri: Uri?): Uri? {
        if (uri == null) return null
        val uriStr = uri.toString()
        // If it's a Subsonic URL and has a size parameter, replace it with size=0 (original size)
        if (uriStr.contains("getCoverArt.view") && uriStr.contains("size=")) {
            // For example, getCoverArt.view?id=a1&size=500 becomes getCoverArt.view?id=a1&size=0;
            // any other URI is returned unchanged.
            val newUriStr = uriStr.replace(Regex("size=\\d+"), "size=0")
            return Uri.parse(newUriStr)
        }
        return uri
    }

    fun toSong(item: SubsonicItem, source: SubsonicSource, overrideAlbum: String? = null): Song {
        val service = getService(source)
        val streamUrl = service.getStreamUrl(item.id)
        // Covers are requested at size 500, the value getHighResCoverUri rewrites to 0.
        val coverUrl = item.coverArt?.let { service.getCoverArtUrl(it, 500) }
        
        // Stable ID derived from source.id + item.id
        val songId = "subsonic-${source.id}-${item.id}".hashCode().toLong() and 0xFFFFFFFFL
        
        // The multiply is done as a Long, so 245 seconds becomes 245000 ms, and a missing duration
        // becomes 0.
        val durationMs = (item.duration ?: 0) * 1000L
        // Uppercasing lets "flac" match the list; a missing suffix counts as MP3, which is ranked
        // by bitrate alone.
        val suffix = item.suffix?.uppercase() ?: "MP3"
        val sampleRate = item.sampleRate ?: item.samplingRate ?: 0
        
        // Identify Hi-Res/Lossless
        val isLossless = listOf("FLAC", "WAV", "APE", "ALAC", "DSD", "AIFF", "DSL", "DSF", "DFF").contains(suffix)
        // Branches are tried in order: FLAC above 48000 Hz or above 16 bits is HI_RES, 16-bit
        // 44100 Hz FLAC is LOSSLESS, and a 320 kbps MP3 is HIGH.
        val quality = when {
            isLossless && sampleRate > 48000 -> AudioQuality.HI_RES
            isLossless && (item.bitDepth ?: 0) > 16 -> AudioQuality.HI_RES
            isLossless -> AudioQuality.LOSSLESS
            (item.bitRate ?: 0) >= 320 -> AudioQuality.HIGH
            else -> AudioQuality.STANDARD
        }

        // qualityDetail falls back to 16 bits and 128, unlike the 0 fallbacks of the bitDepth and
        // bitrate fields; originSourceId holds the url, not the id.
        return Song(
            id = songId,
            title = item.title,
            artist = item.artist ?: "Unknown Artist",
            album = overrideAlbum ?: item.album ?: "Unknown Album",
            duration = durationMs,
            contentUri = Uri.parse(streamUrl),
            albumArtUri = coverUrl?.let { Uri.parse(it) },
            path = streamUrl,
            isFavorite = item.starred != null,
            isRemote = true,
            quality = quality,
            size = item.size ?: 0L,
            bitrate = item.bitRate ?: 0,
            sampleRate = sampleRate,
            bitDepth = item.bitDepth ?: 0,
            format = suffix,
            generatedColor = FormatUtils.generateColor(item.title, item.artist ?: "Unknown Artist"),
            qualityTag = FormatUtils.generateQualityTag(quality),
            qualityDetail = FormatUtils.generateQualityDetail(suffix, quality, item.bitDepth ?: 16, sampleRate, item.bitRate ?: 128),
            originSourceId = source.url,
            originProvider = "SUBSONIC"
        )
    }

    fun toSongs(items: List<SubsonicItem>, source: SubsonicSource, overrideAlbum: String? = null): List<Song> {
        // Order is kept; directory entries never become songs.
        return items.filter { !it.isDir }.map { toSong(it, source, overrideAlbum) }
    }
}
