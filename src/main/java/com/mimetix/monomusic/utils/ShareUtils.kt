/*
 * Renders lyric text with a title and artist line into a dark PNG and opens the system share
 * chooser for it. shareLyricImage draws the image and writes the file on the IO dispatcher, then
 * returns to the caller's dispatcher to build a content URI and start the chooser.
 * renderLyricImage keeps the width fixed and sizes the height to its two wrapped text layouts, so
 * longer lyrics give a taller image.
 */
package com.mimetix.monomusic.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import com.mimetix.monomusic.data.Song
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ShareUtils {
    private const val AUTHORITY = "com.mimetix.monomusic.fileprovider"
    private const val IMAGE_WIDTH = 1080
    private const val PADDING = 80

    /**
     * Draws the lyric lines with the song's title and artist into a PNG under cacheDir and opens
     * the system share sheet for it.
     */
    suspend fun shareLyricImage(context: Context, song: Song, text: String) {
        val file = withContext(Dispatchers.IO) {
            val bitmap = renderLyricImage(song, text)
            val dir = File(context.cacheDir, "share").apply { mkdirs() }
            // The name depends only on the song id, so sharing the same song again overwrites the
            // earlier image.
            val out = File(dir, "lyric_${song.id}.png")
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bitmap.recycle()
            out
        }
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this read grant the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, "分享歌词").apply {
            // Starting an activity from a context that is not an Activity requires NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    private fun renderLyricImage(song: Song, text: String): Bitmap {
        // Text wraps at 1080 - 2 * 80 = 920 px.
        val contentWidth = IMAGE_WIDTH - PADDING * 2
        val lyricPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 56f
            typeface = Typeface.DEFAULT_BOLD
        }
        val infoPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(160, 255, 255, 255)
            textSize = 36f
        }
        val lyricLayout = StaticLayout.Builder.obtain(text, 0, text.length, lyricPaint, contentWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(20f, 1f)
            .build()
        val info = "— ${song.title} · ${song.artist}"
        val infoLayout = StaticLayout.Builder.obtain(info, 0, info.length, infoPaint, contentWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()

        val gap = 64
        // For example, a 300 px lyric block and a 50 px info line give 80 + 300 + 64 + 50 + 80 =
        // 574 px.
        val height = PADDING + lyricLayout.height + gap + infoLayout.height + PADDING
        val bitmap = Bitmap.createBitmap(IMAGE_WIDTH, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(18, 18, 18))
        canvas.save()
        canvas.translate(PADDING.toFloat(), PADDING.toFloat())
        lyricLayout.draw(canvas)
        // Moves the origin below the lyric block and the gap, so the info line is drawn under it.
        canvas.translate(0f, (lyricLayout.height + gap).toFloat())
        infoLayout.draw(canvas)
        canvas.restore()
        return bitmap
    }
}
