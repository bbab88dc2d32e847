/*
 * A configured remote music server, with its credentials, enabled flag and provider tag.
 */
package com.mimetix.monomusic.utils

interface RemoteSource {
    val id: String
    val name: String
    val url: String
    val user: String
    val pass: String
    val enabled: Boolean
    val provider: String
}
