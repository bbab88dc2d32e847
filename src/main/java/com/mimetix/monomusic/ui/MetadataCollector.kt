package com.mimetix.monomusic.ui

import androidx.media3.common.MediaMetadata
import com.mimetix.monomusic.utils.FormatUtils
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for metadata updates that refreshes remote song metadata.
 */
internal class MetadataCollector(
    private val model: MusicViewModel
) : FlowCollector<MediaMetadata> {

    override suspend fun emit(metadata: MediaMetadata) {
        // Media ids that are not numeric are skipped.
        val mediaId = model.musicController.currentMediaId.value ?: return
        val songId = mediaId.toLongOrNull() ?: return

        val song = model.repository.getSongById(songId) ?: return
        // Only remote songs still at metadata version 0 are refreshed from player metadata.
        if (!song.isRemote || song.metadataVersion != 0) return

        val remoteTitle = metadata.title?.toString()
        val remoteArtist = metadata.artist?.toString()
        val remoteAlbum = metadata.albumTitle?.toString()
        val duration = model.musicController.duration.value

        // The color uses the stored title and artist when the player reports none.
        val newColor = FormatUtils.generateColor(
            remoteTitle ?: song.title,
            remoteArtist ?: song.artist
        )

        model.repository.updateRemoteBaseMetadata(
            songId,
            remoteTitle,
            remoteArtist,
            remoteAlbum,
            duration,
            null,
            newColor,
            null,
            null
        )
    }
}
