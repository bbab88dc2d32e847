package com.mimetix.monomusic.data.subsonic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

/**
 * Subsonic REST client (f=json). Every request carries u, v, c and the token/salt pair
 * (t = md5(password + salt), s = salt). Calls run on Dispatchers.IO; a response with status
 * "failed" becomes a failed Result carrying the server's message.
 */
class SubsonicService(
    private val url: String,
    private val user: String,
    private val pass: String,
    private val client: OkHttpClient
) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    // One salt per service, so stream and cover URLs stay the same across syncs (stable cache keys).
    private val salt = UUID.randomUUID().toString().replace("-", "").take(12)
    private val token = MessageDigest.getInstance("MD5").digest((pass + salt).toByteArray())
        .joinToString("") { "%02x".format(it) }

    // Token auth needs API 1.13.0; an older server (e.g. supysonic, 1.12.0) that rejects it gets
    // the hex-encoded password (p=enc:...) from then on.
    @Volatile
    private var legacyAuth = false

    private fun buildUrl(endpoint: String, params: List<Pair<String, String>> = emptyList()): HttpUrl {
        val builder = "${url.trimEnd('/')}/rest/$endpoint.view".toHttpUrl().newBuilder()
            .addQueryParameter("u", user)
        if (legacyAuth) {
            builder.addQueryParameter("p", "enc:" + pass.toByteArray().joinToString("") { "%02x".format(it) })
        } else {
            builder.addQueryParameter("t", token).addQueryParameter("s", salt)
        }
        builder.addQueryParameter("v", API_VERSION)
            .addQueryParameter("c", CLIENT_NAME)
            .addQueryParameter("f", "json")
        params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build()
    }

    private fun call(endpoint: String, params: List<Pair<String, String>>): SubsonicResponse {
        val request = Request.Builder().url(buildUrl(endpoint, params)).build()
        val body = client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Errors such as a wrong password may come with a non-2xx code and a JSON body.
            if (!response.isSuccessful && !text.trimStart().startsWith("{")) {
                throw IOException("HTTP ${response.code}: ${response.message}")
            }
            text
        }
        return json.decodeFromString(SubsonicResponseWrapper.serializer(), body).subsonicResponse
    }

    private fun supportsToken(version: String): Boolean {
        val (major, minor) = version.split(".").map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
        return major > 1 || (major == 1 && minor >= 13)
    }

    private suspend fun <T> request(
        endpoint: String,
        params: List<Pair<String, String>> = emptyList(),
        pick: (SubsonicResponse) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            var resp = call(endpoint, params)
            if (resp.status != "ok" && !legacyAuth && !supportsToken(resp.version)) {
                legacyAuth = true
                resp = call(endpoint, params)
            }
            if (resp.status != "ok") {
                throw IOException(resp.error?.message ?: "Subsonic error ${resp.error?.code}")
            }
            pick(resp)
        }
    }

    suspend fun ping(): Result<SubsonicResponse> = request("ping") { it }

    suspend fun getAlbumList2(type: String, size: Int, offset: Int = 0): Result<AlbumList?> =
        request("getAlbumList2", listOf("type" to type, "size" to "$size", "offset" to "$offset")) { it.albumList2 }

    suspend fun getAlbum(id: String): Result<Album?> = request("getAlbum", listOf("id" to id)) { it.album }

    suspend fun getArtists(): Result<ArtistList?> = request("getArtists") { it.artists }

    suspend fun getArtist(id: String): Result<ArtistWithAlbums?> = request("getArtist", listOf("id" to id)) { it.artist }

    /** One page of all songs: search3 with an empty query lists the whole library. */
    suspend fun searchSongs(offset: Int, count: Int): Result<List<SubsonicItem>> =
        request(
            "search3",
            listOf("query" to "", "artistCount" to "0", "albumCount" to "0", "songCount" to "$count", "songOffset" to "$offset")
        ) { it.searchResult3?.song.orEmpty() }

    suspend fun getStarred(): Result<Starred?> = request("getStarred") { it.starred }

    suspend fun getStarred2(): Result<Starred2?> = request("getStarred2") { it.starred2 }

    suspend fun getPlaylists(): Result<PlaylistList?> = request("getPlaylists") { it.playlists }

    suspend fun getPlaylist(id: String): Result<Playlist?> = request("getPlaylist", listOf("id" to id)) { it.playlist }

    /** OpenSubsonic songLyrics extension. */
    suspend fun getLyricsBySongId(id: String): Result<LyricsList?> =
        request("getLyricsBySongId", listOf("id" to id)) { it.lyricsList }

    suspend fun getLyrics(artist: String, title: String): Result<SubsonicLyrics?> =
        request("getLyrics", listOf("artist" to artist, "title" to title)) { it.lyrics }

    fun getStreamUrl(id: String): String = buildUrl("stream", listOf("id" to id)).toString()

    fun getCoverArtUrl(coverArtId: String, size: Int? = null): String =
        buildUrl("getCoverArt", listOfNotNull("id" to coverArtId, size?.let { "size" to "$it" })).toString()

    companion object {
        private const val API_VERSION = "1.16.1"
        private const val CLIENT_NAME = "MonoMusic"
    }
}
