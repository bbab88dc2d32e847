package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.mimetix.monomusic.data.Folder
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.screens.FolderItem

fun LazyGridScope.trackListFolderItems(
    folders: List<Folder>,
    contentColor: Color,
    subContentColor: Color,
    cardBgColor: Color,
    libraryViewModel: LibraryViewModel
) {
    items(folders) { folder ->
        val onClick = remember(libraryViewModel, folder) {
            { libraryViewModel.setSelectedFolder(folder.path) }
        }
        FolderItem(
            folder = folder,
            contentColor = contentColor,
            subContentColor = subContentColor,
            cardBgColor = cardBgColor,
            onClick = onClick
        )
    }
}
