package com.mimetix.monomusic.ui

// Passes the flag through unchanged, used as a predicate that waits for a true value.
internal fun keepRestoreFlag(flag: Boolean): Boolean = flag
