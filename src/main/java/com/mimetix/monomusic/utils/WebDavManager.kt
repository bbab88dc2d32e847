package com.mimetix.monomusic.utils

import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

object WebDavManager {

    /**
     * One client for every WebDAV / remote request (scan, streaming, covers, lyrics, downloads).
     * Requests sent without an Authorization header get the one [AuthenticatorManager] has for
     * their URL.
     */
    val sharedClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                val auth = if (request.header("Authorization") == null) {
                    AuthenticatorManager.getAuthHeader(request.url.toString())
                } else null
                chain.proceed(
                    if (auth != null) request.newBuilder().header("Authorization", auth).build() else request
                )
            }
            .build()
    }

    /** HTTP Basic header value, e.g. "Basic dXNlcjpwYXNz" for user / pass. */
    fun getAuthHeader(user: String, pass: String): String = Credentials.basic(user, pass, Charsets.UTF_8)

    /**
     * Sends PROPFIND with Depth 0 to [url]. Returns true with a message on 2xx / 207, false with
     * the HTTP code or the error message otherwise.
     */
    fun testConnection(url: String, user: String, pass: String): Pair<Boolean, String> {
        return try {
            val request = Request.Builder()
                .url(if (url.endsWith("/")) url else "$url/")
                .method("PROPFIND", null)
                .header("Authorization", getAuthHeader(user, pass))
                .header("Depth", "0")
                .build()
            sharedClient.newCall(request).execute().use { response ->
                if (response.isSuccessful || response.code == 207) {
                    true to "连接成功"
                } else {
                    false to "连接失败: HTTP ${response.code}"
                }
            }
        } catch (e: Exception) {
            false to (e.message ?: e.javaClass.simpleName)
        }
    }
}
