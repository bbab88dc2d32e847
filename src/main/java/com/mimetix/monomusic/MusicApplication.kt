/*
 * Under Hilt, the application initializes SettingsManager at startup and supplies Coil's app-wide
 * ImageLoader. That loader adds a WebDAV fetcher and a video-frame decoder and turns on crossfade.
 * It caches images both in memory and in an image_cache folder under cacheDir.
 */
package com.mimetix.monomusic

import android.app.Application
import android.net.Uri
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import coil.disk.DiskCache
import coil.fetch.Fetcher
import coil.memory.MemoryCache
import com.mimetix.monomusic.utils.SettingsManager
import com.mimetix.monomusic.utils.WebDavFetcher
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class MusicApplication : Hilt_MusicApplication(), ImageLoaderFactory {
    override fun onCreate() {
        // The Hilt-generated base class does its injection setup in onCreate, so super must run
        // before the settings are initialized.
        super.onCreate()
        // 初始化全局单例管理器
        SettingsManager.init(this)
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components {
                // Coil maps String models to Uri before it picks a fetcher, so WebDavFetcher is
                // registered for Uri and gets string and Uri image models alike.
                add(Fetcher.Factory<Uri> { data, options, loader -> WebDavFetcher.Factory().create(data.toString(), options, loader) }, Uri::class.java)
                add(VideoFrameDecoder.Factory())
            }
            .memoryCache { buildMemoryCache() }
            .diskCache { buildDiskCache() }
            .crossfade(true)
            .build()
    }

    private fun buildMemoryCache(): MemoryCache {
        // 设置缓存占总内存的 20%
        return MemoryCache.Builder(this)
            .maxSizePercent(0.2)
            .build()
    }

    private fun buildDiskCache(): DiskCache {
        // 设置磁盘缓存大小为 100MB
        return DiskCache.Builder()
            .directory(cacheDir.resolve("image_cache"))
            .maxSizeBytes(100 * 1024 * 1024)
            .build()
    }
}
