/*
 * Wraps navigation to one folder as a no-argument action, so a caller can invoke it later to open
 * that folder's path through the view model.
 */
package com.mimetix.monomusic.ui.screens.tabs

import com.mimetix.monomusic.data.Folder
import com.mimetix.monomusic.ui.LibraryViewModel

internal class NavigateToFolderAction(
    private val libraryViewModel: LibraryViewModel,
    private val folder: Folder
) : () -> Unit {
    override fun invoke() {
        libraryViewModel.navigateToFolder(folder.path)
    }
}
