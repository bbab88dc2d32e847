/*
 * Unpacks a flag-and-message pair into the two arguments of onResult.
 */
package com.mimetix.monomusic.ui

internal fun reportWebDavResult(
    onResult: (Boolean, String) -> Unit,
    res: Pair<Boolean, String>
) = onResult(res.first, res.second)
