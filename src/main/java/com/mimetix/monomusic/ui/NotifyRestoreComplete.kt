package com.mimetix.monomusic.ui

internal fun notifyRestoreComplete(model: MusicViewModel, epoch: Long) {
    // A newer restore has begun, so this stale one must not signal completion.
    if (model.restoreEpoch.get() != epoch) {
        return
    }
    model._navigationEvent.trySend(MusicViewModel.NavigationEvent.RestoreComplete)
}
