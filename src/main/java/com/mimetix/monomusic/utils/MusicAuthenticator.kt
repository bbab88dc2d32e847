package com.mimetix.monomusic.utils

/**
 * A source type that can supply credentials for the URLs it serves; see [AuthenticatorManager].
 */
interface MusicAuthenticator {
    /** True when [url] belongs to one of this type's enabled sources. */
    fun matches(url: String): Boolean

    /** The Authorization header value for [url], or null to send none. */
    fun getAuthHeader(url: String): String?
}
