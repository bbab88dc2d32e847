package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mimetix.monomusic.data.AssetStats
import com.mimetix.monomusic.data.Folder
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.SongFilter
import com.mimetix.monomusic.data.SortOption
import kotlinx.coroutines.Job

// Readers and writers for the state held by the composables of this file.
private fun setJob(state: MutableState<Job?>, job: kotlinx.coroutines.Job?) = state.setValue(job)

/**
 * Reading value inside a composition registers the calling composable as a reader, even though the
 * read happens in this helper, so later changes to the list recompose that caller.
 */
private fun songsOf(state: State<List<Song>>): List<Song> = state.value

private fun readFlag1(state: State<Boolean>): Boolean = state.value

private fun songFilterOf(state: State<SongFilter>): SongFilter = state.value

private fun foldersOf(state: State<List<Folder>>): List<Folder> = state.value

private fun sortOptionOf(state: State<SortOption>): SortOption = state.value

private fun statsOf(state: State<AssetStats>): AssetStats = state.value

private fun readFlag2(state: State<Boolean>): Boolean = state.value

private fun countsOf(state: State<Map<String, Int>>): Map<String, Int> = state.value

private fun readFlag3(state: State<Boolean>): Boolean = state.value

private fun readFlag4(state: State<Boolean>): Boolean = state.value

private fun intOf(state: State<Int>): Int = state.value

private fun readFloat(state: State<Float>): Float = state.value

/**
 * The whole Pair is one value, so replacing either number notifies every reader.
 */
private fun readPair(state: State<Pair<Int, Int>>): Pair<Int, Int> = state.value

private fun readString1(state: State<String>): String = state.value

private fun readString2(state: State<String>): String = state.value

private fun readString3(state: State<String>): String = state.value

private fun readString4(state: State<String>): String = state.value

private fun setString(state: MutableState<String>, value: String) = state.setValue(value)

/**
 * setFloatValue stores the float without boxing it. The write is a snapshot state change, so any
 * scope that read this state is recomposed.
 */
private fun setFloat1(state: MutableFloatState, value: Float) = state.setFloatValue(value)

private fun setFloat2(state: MutableFloatState, value: Float) = state.setFloatValue(value)
