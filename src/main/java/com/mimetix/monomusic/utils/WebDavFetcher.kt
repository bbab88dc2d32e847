/*
 * Loads images for Coil over HTTP using the OkHttp client held by WebDavManager. The Factory takes
 * only string data starting with "http", and fetch turns that URL into a GET request whose
 * response body is handed to Coil as a network source, with null returned whenever a step fails.
 */
package com.mimetix.monomusic.utils

import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

class WebDavFetcher (
    private val url: String,
    private val options: Options
): Fetcher {
    override suspend fun fetch(): FetchResult? {
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        val request = Request.Builder().url(httpUrl).build()
        // execute() runs the call synchronously, and on success the response stays open because
        // Coil reads the body source after fetch returns.
        val response = WebDavManager.sharedClient.newCall(request).execute()
        // A failed response is closed here because its body is never handed on, so nothing else
        // would release it.
        if (!response.isSuccessful) {
            response.close()
            return null
        }
        val body = response.body ?: return null
        return SourceResult(
            source = ImageSource(body.source(), options.context),
            mimeType = body.contentType()?.toString(),
            dataSource = DataSource.NETWORK
        )
    }

    class Factory : Fetcher.Factory<String> {
        override fun create(
            data: String,
            options: Options,
            imageLoader: ImageLoader
        ): Fetcher? = data.takeIf { it.startsWith("http", true) }?.let { WebDavFetcher(it, options) }
    }
}
