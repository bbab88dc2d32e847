/*
 * Holds an empty lambda that does nothing when invoked.
 */
package com.mimetix.monomusic.ui.screens

val ExploreNoOpAction = {}
