/*
 * Wraps onCategoryClick so that suppressPlayerNavigation runs first, before the click handler.
 */
package com.mimetix.monomusic.ui.screens

import com.mimetix.monomusic.ui.MusicViewModel

fun ExploreSuppressAndClick(
    viewModel: MusicViewModel,
    onCategoryClick: () -> Unit
): () -> Unit = { viewModel.suppressPlayerNavigation(); onCategoryClick() }
