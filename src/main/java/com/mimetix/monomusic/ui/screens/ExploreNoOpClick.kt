/*
 * Holds an empty lambda, passed as SongItem's onClick, that does nothing.
 */
package com.mimetix.monomusic.ui.screens

val ExploreNoOpClick = {}
