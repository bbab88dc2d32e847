package com.mimetix.monomusic.data

import kotlinx.coroutines.CoroutineScope

private class LoadRemoteMusicWebDavTask(
    private val repository: MusicRepository,
    private val onError: (String) -> Unit,
    private val scope: CoroutineScope
) {

    suspend fun run() {
        // Progress is discarded; failures reach the caller only through onError.
        repository.webDavDataSource.loadWebDavMusic(
            {},
            onError,
            scope
        )
    }


}
