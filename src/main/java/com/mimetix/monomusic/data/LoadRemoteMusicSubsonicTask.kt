package com.mimetix.monomusic.data

import android.util.Log

private class LoadRemoteMusicSubsonicTask(
    private val repository: MusicRepository
) {

    suspend fun run() {
        val source = repository.subsonicDataSource
        // The lightweight sync must return before full song indexing starts; its progress is
        // ignored.
        source.syncLightweightData(
            {}
        )
        val source2 = repository.subsonicDataSource
        source2.syncAllSongs(
            { count, _, finished ->
                if (finished) {
                    // Only the final callback is logged; intermediate progress is ignored.
                    Log.d("SubsonicSync", "全量索引完成: $count 歌曲")
                }
            },
            500
        )
    }


}
