/*
 * Click callback object that calls onSongClick with the song fixed at construction.
 */
package com.mimetix.monomusic.ui.screens

import com.mimetix.monomusic.data.Song

internal class QueueSongClick(
    private val onSongClick: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = onSongClick(song)
}
