/*
 * Returns the auth header from the first listed authenticator that accepts the URL, trying WebDav
 * before Subsonic, or null when none does.
 */
package com.mimetix.monomusic.utils

object AuthenticatorManager {
    private val authenticators = listOf(
        WebDavAuthenticator(),
        SubsonicAuthenticator()
    )

    fun getAuthHeader(url: String): String? {
        return authenticators.find { it.matches(url) }?.getAuthHeader(url)
    }
}
