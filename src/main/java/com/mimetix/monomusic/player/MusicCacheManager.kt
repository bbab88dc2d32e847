/*
 * Keeps one process-wide SimpleCache for streamed audio under the app cache directory. The cache
 * is created lazily on the first getCache and evicts least recently used content once the size
 * limit from settings is exceeded. release closes it, so the next getCache builds a new one.
 */
package com.mimetix.monomusic.player

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.mimetix.monomusic.utils.SettingsManager
import java.io.File

/**
 * ネットワーク音楽キャッシュ管理クラス
 *
 * 再生画面でストリーミング再生した楽曲をローカルに保存し、
 * 次回再生時にネットワークから再ダウンロードしないようにする
 */
object MusicCacheManager {
    private var simpleCache: SimpleCache? = null

    @Synchronized
    fun getCache(context: Context): SimpleCache {
        if (simpleCache == null) {
            val cacheDir = File(context.cacheDir, "media_cache")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            // キャッシュ制限値をバイトに換算 (1000 * 1000 倍)
            val cacheLimitBytes = SettingsManager.cacheLimit.value.toLong() * 1000 * 1000L

            // The limit is the setting times 1,000,000, so 500 becomes 500,000,000 bytes; it is
            // fixed when the cache is built, so a changed setting applies only after release.
            val evictor = LeastRecentlyUsedCacheEvictor(cacheLimitBytes)
            val databaseProvider = StandaloneDatabaseProvider(context)

            // A SimpleCache directory can be opened by only one instance at a time, which is why
            // the single instance is kept and reused.
            simpleCache = SimpleCache(cacheDir, evictor, databaseProvider)
        }
        return simpleCache!!
    }

    fun release() {
        simpleCache?.release()
        simpleCache = null
    }
}
