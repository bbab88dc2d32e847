package com.mimetix.monomusic.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.mimetix.monomusic.data.Song

/**
 * Edits a song's title, artist, album and lyric offset, and lets the user pick a cover image and a
 * lyrics file. onSave gets the texts, the picked cover and lyrics URIs (null when nothing was
 * picked; the lyrics text stays null, the file is read by MusicViewModel.updateSongMetadata) and
 * the lyric offset in ms.
 */
@Composable
fun EditMetadataDialog(
    song: Song,
    onDismiss: () -> Unit,
    onSave: (title: String, artist: String, album: String, coverUri: String?, lyrics: String?, lyricsUri: String?, lyricOffset: Long) -> Unit,
    isSystemInDarkTheme: Boolean = false
) {
    var title by remember(song.id) { mutableStateOf(song.title) }
    var artist by remember(song.id) { mutableStateOf(song.artist) }
    var album by remember(song.id) { mutableStateOf(song.album) }
    var offsetText by remember(song.id) { mutableStateOf(song.lyricOffset.toString()) }
    var coverUri by remember(song.id) { mutableStateOf<String?>(null) }
    var lyricsUri by remember(song.id) { mutableStateOf<String?>(null) }

    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) coverUri = uri.toString()
    }
    val lyricsPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) lyricsUri = uri.toString()
    }

    val contentColor = if (isSystemInDarkTheme) Color.White else Color.Black
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = if (isSystemInDarkTheme) Color(0xFF1E1E1E) else Color.White,
        title = { Text("编辑歌曲信息", color = contentColor) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("标题") }, singleLine = true)
                OutlinedTextField(value = artist, onValueChange = { artist = it }, label = { Text("歌手") }, singleLine = true)
                OutlinedTextField(value = album, onValueChange = { album = it }, label = { Text("专辑") }, singleLine = true)
                OutlinedTextField(
                    value = offsetText,
                    onValueChange = { offsetText = it },
                    label = { Text("歌词偏移 (毫秒)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { coverPicker.launch("image/*") }, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Default.Image, null)
                        Text(if (coverUri != null) "已选封面" else "选择封面")
                    }
                    OutlinedButton(onClick = { lyricsPicker.launch("*/*") }, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Default.Lyrics, null)
                        Text(if (lyricsUri != null) "已选歌词" else "选择歌词")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // An offset that does not parse keeps the song's current one.
                onSave(title, artist, album, coverUri, null, lyricsUri, offsetText.trim().toLongOrNull() ?: song.lyricOffset)
            }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}
