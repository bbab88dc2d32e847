/*
 * Builds the two factories an ExoPlayer needs to load audio: an extractor factory that adds DSF
 * and DFF support to the default extractors, and a data source factory that reads through a shared
 * on-disk cache. Network reads use the shared OkHttp client from WebDavManager with a fixed
 * User-Agent. DefaultDataSource wraps that client so local and other URI schemes also work, and
 * all reads pass through the SimpleCache from MusicCacheManager.
 */
package com.mimetix.monomusic.player

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mp4.Mp4Extractor
import com.mimetix.monomusic.utils.WebDavManager

/**
 * ExoPlayer 用のヘルパークラス
 * キャッシュ・ネットワーク設定を集約
 */
object MediaSourceHelper {
    
    /**
     * 自定义扩展提取器工厂
     */
    fun createExtractorsFactory(context: Context): ExtractorsFactory {
        // Only the application context is captured by the lambda below, so the factory does not
        // keep a shorter-lived context alive.
        val appContext = context.applicationContext
        // Each call builds a fresh array: the default extractors with MP4 edit lists ignored, then
        // DsfExtractor and DffExtractor appended after them.
        return ExtractorsFactory {
            DefaultExtractorsFactory()
                .setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)
                .createExtractors()
                .plus(DsfExtractor(appContext))
                .plus(DffExtractor(appContext))
        }
    }

    /**
     * キャッシュ機能付きの DataSourceFactory を作成
     */
    fun createDataSourceFactory(context: Context): DataSource.Factory {
        // HTTP ソースファクトリ（OkHttp使用）
        val httpDataSourceFactory = OkHttpDataSource.Factory(WebDavManager.sharedClient)
            .setDefaultRequestProperties(
                mapOf("User-Agent" to "MonoMusic/1.0")
            )

        // ローカルファイルとURIスキームの両方に対応するファクトリ
        val upstreamFactory = DefaultDataSource.Factory(
            context,
            httpDataSourceFactory
        )

        // キャッシュ機能付きファクトリ
        return CacheDataSource.Factory()
            .setCache(MusicCacheManager.getCache(context))
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}
