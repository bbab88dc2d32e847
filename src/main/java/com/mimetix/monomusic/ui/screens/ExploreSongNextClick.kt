/*
 * Builds the add-to-queue callback SongItem receives: it calls playSongNext for song, then shows a
 * short toast through context.
 */
package com.mimetix.monomusic.ui.screens

import android.content.Context
import android.widget.Toast

import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.ui.MusicViewModel

fun ExploreSongNextClick(
    viewModel: MusicViewModel,
    song: Song,
    context: Context
): () -> Unit = {
    viewModel.playSongNext(song)
    Toast.makeText(context, "\u5df2\u8bbe\u4e3a\u4e0b\u6b21\u64ad\u653e", Toast.LENGTH_SHORT).show()
}
