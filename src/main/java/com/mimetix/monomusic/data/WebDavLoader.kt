/*
 * Walks a WebDAV share folder by folder with PROPFIND requests and turns matching files into
 * remote Song entries. scanWebDav first checks the root with a Depth 0 request. recursiveScan then
 * lists each folder through fetchDirectoryContent, whose XML reply parseXmlStream reads into an
 * href, type, size and date per entry for processParsedItem, which either queues a subfolder or
 * builds a Song. Subfolders run as parallel coroutines that all add to one synchronized list,
 * while a shared three-permit semaphore limits how many listings are fetched at once. Network
 * failures and unreadable replies end the whole scan, but the songs gathered so far are still
 * returned.
 */
package com.mimetix.monomusic.data

import android.net.Uri
import android.util.Log
import com.mimetix.monomusic.utils.SettingsManager
import com.mimetix.monomusic.utils.WebDavManager
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object WebDavLoader {

    private const val TAG = "WebDavLoader"
    /**
     * Shared by every scan running in this object, so at most three directory listings are in
     * flight at once across all of them.
     */
    private val scanSemaphore = Semaphore(3)

    /**
     * isComplete is true only when the whole tree was walked without an exception. A cancelled
     * scan carries the partial songs with a null error, and a failed scan carries the partial
     * songs with the cause.
     */
    data class ScanResult(
        val songs: List<Song>,
        val isComplete: Boolean,
        val error: Exception? = null
    )

    /**
     * Wraps host, connect and timeout failures so scanWebDav can unwrap them and report the
     * underlying network exception as the scan error.
     */
    private class ScanAbortedException(val original: Exception) : Exception()

    /**
     * Asks only for the three properties the parser reads, which keeps each Depth 1 listing small.
     */
    private val PROPFIND_XML_BODY = """
        <?xml version="1.0" encoding="utf-8" ?>
        <D:propfind xmlns:D="DAV:">
          <D:prop>
            <D:resourcetype/>
            <D:getcontentlength/>
            <D:getlastmodified/>
          </D:prop>
        </D:propfind>
    """.trimIndent()

    private val XML_MEDIA_TYPE = "application/xml; charset=utf-8".toMediaType()

    /**
     * Built from the shared client's builder so it keeps that client's setup, with longer timeouts
     * for slow or large listings. A timeout surfaces as SocketTimeoutException and aborts the
     * scan.
     */
    private val client = WebDavManager.sharedClient.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val AUDIO_EXTENSIONS = setOf("", "", "", "", "", "", "")
    /**
     * Compared exactly and case-sensitively against the text after the last slash of a folder URL
     * in shouldSkipDirectory.
     */
    private val IGNORED_FOLDERS = setOf(
        ".actors", "extrafanart", "extrathumbs", ".deleted", "@eaDir",
        "#recycle", "\$RECYCLE.BIN", "System Volume Information", "scrapers", "metadata", "attachments"
    )

    suspend fun scanWebDav(
        url: String,
        user: String,
        pass: String
    ): ScanResult = withContext(Dispatchers.IO) {
        // Synchronized because sibling folder coroutines call addAll on it concurrently from IO
        // threads.
        val resultSongs = Collections.synchronizedList(mutableListOf<Song>())

        if (url.isBlank()) return@withContext ScanResult(emptyList(), false, Exception(""))

        val safeUrl = if (!url.endsWith("/")) "$url/" else url
        // OkHttp parsing normalizes the URL. If parsing fails, the raw string is kept, and
        // building the request later throws, which ends up as the scan error below.
        val fixedUrl = safeUrl.toHttpUrlOrNull()?.toString() ?: safeUrl
        val authHeader = WebDavManager.getAuthHeader(user, pass)

        Log.d(TAG, "$fixedUrl")

        // Read once, so a settings change during a scan does not affect it.
        val maxDepth = SettingsManager.webDavScanDepth.value

        try {
            // Fails fast with the status code as the message before any recursion starts, so a bad
            // root or bad credentials give an error with no songs.
            checkConnection(fixedUrl, authHeader)
            recursiveScan(fixedUrl, 0, maxDepth, authHeader, fixedUrl, resultSongs)

            Log.d(TAG, "扫描完成，共发现 ${resultSongs.size}")
            ScanResult(resultSongs.toList(), true, null)
        } catch (e: CancellationException) {
            Log.i(TAG, "用户取消扫描")
            ScanResult(resultSongs.toList(), false, null)
        } catch (e: Exception) {
            val realError = if (e is ScanAbortedException) e.original else e
            Log.e(TAG, "${realError.message}")
            ScanResult(resultSongs.toList(), false, realError)
        }
    }

    private suspend fun recursiveScan(
        currentUrl: String,
        depth: Int,
        maxDepth: Int,
        auth: String,
        rootUrl: String,
        resultSongs: MutableList<Song>
    ) {
        // Stops descending as soon as the scan's coroutine is cancelled.
        coroutineContext.ensureActive()

        // With a negative maxDepth, this returns at the root, and the scan finishes complete with
        // no songs.
        if (depth > maxDepth) return

        // The permit is held only for the fetch and is released before children start, so nested
        // folders never wait on permits held by their own ancestors.
        val (songs, subDirs) = scanSemaphore.withPermit {
            fetchDirectoryContent(currentUrl, auth, rootUrl)
        }

        resultSongs.addAll(songs)

        // The root is depth 0. With maxDepth 2, the root, its children and its grandchildren are
        // listed, but subfolders found at depth 2 are not followed.
        if (depth >= maxDepth || subDirs.isEmpty()) return

        withContext(Dispatchers.IO) {
            subDirs.map { subDirUrl ->
                async {
                    recursiveScan(subDirUrl, depth + 1, maxDepth, auth, rootUrl, resultSongs)
                }
            }.awaitAll()
        }
    }

    private fun checkConnection(url: String, auth: String) {
        val request = Request.Builder()
            .url(url)
            .method("PROPFIND", null)
            .addHeader("Authorization", auth)
            .addHeader("Depth", "0")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful && response.code != 207) {
                throw Exception("${response.code}")
            }
        }
    }

    private fun fetchDirectoryContent(
        dirUrl: String,
        auth: String,
        rootUrl: String
    ): Pair<List<Song>, List<String>> {
        val songs = mutableListOf<Song>()
        val subDirs = mutableListOf<String>()

        try {
            val request = Request.Builder()
                .url(dirUrl)
                .method("PROPFIND", PROPFIND_XML_BODY.toRequestBody(XML_MEDIA_TYPE))
                .addHeader("Authorization", auth)
                .addHeader("Depth", "1")
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept", "*/*")
                .build()

            // The first attempt sends the property body.
            var response = client.newCall(request).execute()

            // Some servers reject a PROPFIND with a body using 405 or 403, so the request is
            // retried once without a body, which asks for all properties.
            if (response.code == 405 || response.code == 403) {
                response.close()
                val fallbackRequest = Request.Builder()
                    .url(dirUrl)
                    .method("PROPFIND", null)
                    .addHeader("Authorization", auth)
                    .addHeader("Depth", "1")
                    .addHeader("Connection", "keep-alive")
                    .build()
                response = client.newCall(fallbackRequest).execute()
            }

            // A bad status here skips only this folder and its subtree, unlike the root check,
            // which fails the scan.
            if (!response.isSuccessful && response.code != 207) {
                Log.w(TAG, "${response.code} for $dirUrl")
                response.close()
                return emptyList<Song>() to emptyList<String>()
            }

            val body = response.body ?: return songs to subDirs

            // Closing the byte stream also releases the response.
            body.byteStream().use { inputStream ->
                parseXmlStream(inputStream, dirUrl, songs, subDirs, rootUrl)
            }

        } catch (e: UnknownHostException) {
            throw ScanAbortedException(e)
        } catch (e: ConnectException) {
            throw ScanAbortedException(e)
        } catch (e: SocketTimeoutException) {
            throw ScanAbortedException(e)
        } catch (e: Exception) {
            throw e
        }

        return songs to subDirs
    }

    private fun parseXmlStream(
        inputStream: InputStream,
        currentDir: String,
        songs: MutableList<Song>,
        subDirectories: MutableList<String>,
        rootUrl: String
    ) {
        try {
            val factory = XmlPullParserFactory.newInstance()
            // Namespace awareness makes parser.name the local name, so "D:href" and other prefixes
            // all match "href".
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(inputStream, null)

            var eventType = parser.eventType

            // These fields gather the properties of one <response> element and are reset when it
            // closes, so values never carry over to the next entry.
            var href: String? = null
            var isCollection = false
            var contentLength: Long = 0
            var lastModifiedStr: String? = null
            var isInResourceType = false

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        val name = parser.name
                        when {
                            name.equals("href", ignoreCase = true) -> {
                                // nextText leaves the parser on the element's end tag, and the
                                // following next() moves past it.
                                href = parser.nextText().trim()
                            }
                            name.equals("resourcetype", ignoreCase = true) -> {
                                isInResourceType = true
                            }
                            name.equals("collection", ignoreCase = true) -> {
                                // A collection tag counts only inside resourcetype, so a stray
                                // collection element elsewhere does not turn a file into a folder.
                                if (isInResourceType) isCollection = true
                            }
                            name.equals("getcontentlength", ignoreCase = true) -> {
                                // A missing or non-numeric length becomes 0.
                                contentLength = parser.nextText().toLongOrNull() ?: 0
                            }
                            name.equals("getlastmodified", ignoreCase = true) -> {
                                lastModifiedStr = parser.nextText()
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        val name = parser.name
                        if (name.equals("resourcetype", ignoreCase = true)) {
                            isInResourceType = false
                        } else if (name.equals("response", ignoreCase = true)) {
                            // 确保 href 不为 null 且不是空白字符串
                            if (!href.isNullOrBlank()) {
                                processParsedItem(
                                    href, isCollection, contentLength, lastModifiedStr,
                                    currentDir, songs, subDirectories, rootUrl
                                )
                            }
                            href = null
                            isCollection = false
                            contentLength = 0
                            lastModifiedStr = null
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
            // A folder that could not be read fails the scan rather than passing as empty.
            throw e
        }
    }

    private fun processParsedItem(
        href: String, isDir: Boolean, size: Long, lastModStr: String?,
        parentUrl: String, songs: MutableList<Song>, subDirs: MutableList<String>,
        rootUrl: String
    ) {
        try {
            // Any failure for one entry is caught below and only drops that entry, so the rest of
            // the folder is still processed.
            val parentHttp = parentUrl.toHttpUrlOrNull() ?: throw Exception("$parentUrl")
            val resolvedUri = parentHttp.resolve(href) ?: throw Exception("$href")

            val hrefPath = try { URLDecoder.decode(href, "UTF-8") } catch (e: Exception) { href }
            val parentPath = try { URLDecoder.decode(parentHttp.encodedPath, "UTF-8") } catch (e: Exception) { parentHttp.encodedPath }

            if (hrefPath.trimEnd(*charArrayOf()) == parentPath.trimEnd(*charArrayOf())) return

            // Query and fragment are stripped so the same resource always produces the same URL,
            // and therefore the same id.
            val cleanUrl = resolvedUri.newBuilder().query(null).fragment(null).build().toString()

            if (isDir) {
                if (!shouldSkipDirectory(cleanUrl)) {
                    subDirs.add(cleanUrl)
                }
            } else {
                val ext = getFileNameFromUrl(cleanUrl).substringAfterLast(".", "").lowercase()
                if (AUDIO_EXTENSIONS.contains(ext)) {
                    // A missing or unparsable date makes parseWebDavDate return the current time.
                    songs.add(createSongDirectly(cleanUrl, getFileNameFromUrl(cleanUrl), ext, size, parseWebDavDate(lastModStr), rootUrl))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "$href${e.message}")
        }
    }

    private fun parseWebDavDate(dateStr: String?): Long {
        if (dateStr.isNullOrBlank()) return System.currentTimeMillis()

        try {
            // This pattern matches the HTTP date form used by getlastmodified, read in English and
            // GMT. Any other form falls back to the current time.
            val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            val date = sdf.parse(dateStr)
            return date?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
           return System.currentTimeMillis()
        }
    }

    private fun createSongDirectly(url: String, fileName: String, ext: String, size: Long, modTime: Long, rootUrl: String): Song {
        val decodedUrl = try { URLDecoder.decode(url, "UTF-8") } catch (e: Exception) { url }
        val digest = MessageDigest.getInstance("")
        val hashBytes = digest.digest(decodedUrl.toByteArray())
        var generatedId = 0L
        // Packs the first eight digest bytes big-endian into a Long. For example, bytes 01 02 03
        // 04 05 06 07 08 give 0x0102030405060708.
        for (i in 0 until 8) {
            generatedId = (generatedId shl 8) or (hashBytes[i].toLong() and 0xFF)
        }
        // Only the last extension is removed, so "a.b.c" becomes "a.b". A name with no dot is kept
        // whole.
        val title = fileName.substringBeforeLast(".")
        val uriObj = Uri.parse(url)

        return Song(
            id = generatedId and 0x7FFFFFFFFFFFFFFF,
            title = title,
            artist = "",
            album = "",
            duration = 0L,
            contentUri = uriObj,
            path = url,
            dateModified = modTime,
            size = size,
            format = ext.uppercase(),
            isRemote = true,
            originSourceId = rootUrl,
            originProvider = ""
        )
    }

    private fun getFileNameFromUrl(url: String): String {
        try {
            val cleanUrl = url.split("?")[0].split("#")[0]
            val decoded = URLDecoder.decode(cleanUrl, "UTF-8")
            return decoded.substringAfterLast("/")
        } catch (e: Exception) {
            // If decoding fails, the last segment is returned still percent-encoded.
            return url.substringAfterLast("/")
        }
    }

    private fun isSamePath(path1: String, path2: String): Boolean {
        return path1.trimEnd(*charArrayOf()) == path2.trimEnd(*charArrayOf())
    }

    /**
     * A folder is skipped when the decoded text after its last slash starts with a dot or is in
     * IGNORED_FOLDERS. If decoding fails, the folder is scanned.
     */
    private fun shouldSkipDirectory(url: String): Boolean {
        return try {
            val cleanUrl = url.split("?")[0].split("#")[0]
            val decodedUrl = URLDecoder.decode(cleanUrl, "UTF-8")
            val folderName = decodedUrl.trimEnd(*charArrayOf()).substringAfterLast("/")
            folderName.startsWith(".") || IGNORED_FOLDERS.contains(folderName)
        } catch (e: Exception) { false }
    }
}
