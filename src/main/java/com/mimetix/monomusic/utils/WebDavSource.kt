/*
 * Holds the settings for one WebDAV remote source and converts them to and from a flat JSON
 * object. toJson writes all six fields. fromJson requires name, url, user and pass, and fills a
 * missing id with a fresh random UUID and a missing enabled with true.
 */
package com.mimetix.monomusic.utils

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

data class WebDavSource(
    override val id: String = UUID.randomUUID().toString(),
    override var name: String,
    override var url: String,
    override var user: String,
    override var pass: String,
    override var enabled: Boolean = true
) : RemoteSource {
    /**
     * The provider is not written to JSON, so a restored source reports "WEBDAV" only through this
     * getter.
     */
    override val provider: String
        get() = "WEBDAV"

    fun toJson(): String{
        val jsonObject = JSONObject().apply {
            put("id", id)
            put("name", name)
            put("url", url)
            put("user", user)
            put("pass", pass)
            put("enabled", enabled)
        }
        return jsonObject.toString()
    }

    companion object {
        /**
         * The exception comes from invalid JSON or from getString when a required key is missing.
         */
        @Throws(JSONException::class)
        fun fromJson(json: String) = JSONObject(json).run {
            WebDavSource(
                id = optString("id", UUID.randomUUID().toString()),
                name = getString("name"),
                url = getString("url"),
                user = getString("user"),
                pass = getString("pass"),
                enabled = optBoolean("enabled", true)
            )
        }
    }

}
