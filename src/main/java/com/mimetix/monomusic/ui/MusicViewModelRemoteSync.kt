package com.mimetix.monomusic.ui

import android.widget.Toast

import androidx.lifecycle.viewModelScope

import com.mimetix.monomusic.utils.SettingsManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 远程音乐同步（WebDAV / Subsonic）
 */
internal suspend fun MusicViewModel.syncRemoteMusic() {
    val isWebDavEnabled = SettingsManager.webDavEnabled.value
    val isSubsonicEnabled = SettingsManager.subsonicSources.value.any { it.enabled }
    // Nothing is loaded when neither WebDAV nor any Subsonic source is enabled.
    if (isWebDavEnabled || isSubsonicEnabled) {
        repository.loadRemoteMusic(
            onResult = { },
            onError = { error ->
                viewModelScope.launch(Dispatchers.Main) {
                    Toast.makeText(getApplication(), error, Toast.LENGTH_LONG).show()
                }
            },
            scope = viewModelScope
        )
    }
}
