/*
 * Builds the home-screen widget's RemoteViews and pushes them through AppWidgetManager: title,
 * artist, a play or pause icon, and click targets that open the main activity or send playback
 * actions to the playback service. Both onUpdate and outside callers go through updateAppWidget.
 * It pushes the views at once. When a cover URI is given, it loads a small bitmap on an IO
 * coroutine and pushes the same views again.
 */
package com.mimetix.monomusic.utils

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.RemoteViews
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.mimetix.monomusic.MainActivity
import com.mimetix.monomusic.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MusicWidgetProvider : AppWidgetProvider() {

    /**
     * Each requested widget gets the default labels, the play icon and no cover, because no
     * playback state is passed here.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
    }

    companion object {
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            title: String = "Mono Music",
            artist: String = "纯粹聆听",
            isPlaying: Boolean = false,
            coverUri: String? = null
        ) {
            val views = RemoteViews(context.packageName, R.layout.music_widget)
            
            views.setTextViewText(R.id.widget_title, title)
            views.setTextViewText(R.id.widget_artist, artist)
            views.setImageViewResource(
                R.id.widget_play_pause,
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
            )
            
            // Open app on container click
            val mainActivityIntent = Intent(context, MainActivity::class.java)
            // Request codes 0 to 3 differ for each click target, so with FLAG_UPDATE_CURRENT one
            // PendingIntent does not replace another.
            views.setOnClickPendingIntent(R.id.widget_container, getPendingIntent(context, 0, mainActivityIntent))
            
            // Play/Pause, previous and next buttons
            views.setOnClickPendingIntent(R.id.widget_play_pause, getServicePendingIntent(context, 1, ACTION_PLAY_PAUSE))
            views.setOnClickPendingIntent(R.id.widget_prev, getServicePendingIntent(context, 2, ACTION_PREV))
            views.setOnClickPendingIntent(R.id.widget_next, getServicePendingIntent(context, 3, ACTION_NEXT))
            
            // The cover is loaded asynchronously and applied in a second update
            if (coverUri != null) {
                // Sets the cover on the same views object and pushes it a second time once the
                // bitmap arrives. The update below does not wait for this.
                CoroutineScope(Dispatchers.IO).launch {
                    val bitmap = loadCoverBitmap(context, coverUri)
                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.widget_cover, bitmap)
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                }
            }
            
            // Pushes the text, icon and click targets right away, before any cover has loaded.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun getPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
            return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        
        private fun getServicePendingIntent(context: Context, requestCode: Int, action: String): PendingIntent {
            // The service is named by a class-name string and is told what to do only through the
            // intent action, one of the constants below.
            val intent = Intent(action).setComponent(ComponentName(context, "com.mimetix.monomusic.player.PlaybackService"))
            return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        
        private suspend fun loadCoverBitmap(context: Context, uri: String): Bitmap? {
            return try {
                val loader = ImageLoader(context)
                val request = ImageRequest.Builder(context)
                    .data(uri)
                    .size(150, 150)
                    // RemoteViews cannot carry a hardware bitmap.
                    .allowHardware(false)
                    .build()
                val result = loader.execute(request)
                // Only a successful result holding a BitmapDrawable yields a bitmap. Errors and
                // other drawable types give null, so the caller skips the second update.
                if (result is SuccessResult && result.drawable is BitmapDrawable) {
                    (result.drawable as BitmapDrawable).bitmap
                } else {
                    null
                }
            } catch (e: Exception) {
                // Any exception during loading also yields null, so the widget stays without a
                // cover.
                null
            }
        }

        /**
         * Sent as intent actions by the play/pause, previous and next buttons.
         */
        const val ACTION_PLAY_PAUSE = "com.mimetix.monomusic.ACTION_PLAY_PAUSE"
        const val ACTION_PREV = "com.mimetix.monomusic.ACTION_PREV"
        const val ACTION_NEXT = "com.mimetix.monomusic.ACTION_NEXT"
    }
}
