/*
 * Holds one Subsonic server's settings and round-trips them as a JSON object string. A missing id,
 * enabled or isOpenSubsonic key falls back to the same defaults as the constructor.
 */
package com.mimetix.monomusic.utils

import org.json.JSONObject
import java.util.UUID

data class SubsonicSource(
    override val id: String = UUID.randomUUID().toString(),
    override var name: String,
    override var url: String,
    override var user: String,
    override var pass: String,
    override var enabled: Boolean = true,
    var isOpenSubsonic: Boolean = false
) : RemoteSource {
    /**
     * Fixed tag that marks this source type, never stored in the JSON.
     */
    override val provider: String get() = "SUBSONIC"

    fun toJson(): String {
        val json = JSONObject()
        json.put("id", id)
        json.put("name", name)
        json.put("url", url)
        json.put("user", user)
        json.put("pass", pass)
        json.put("enabled", enabled)
        json.put("isOpenSubsonic", isOpenSubsonic)
        return json.toString()
    }

    companion object {
        /**
         * getString throws JSONException when name, url, user or pass is absent. A record without
         * an id gets a new random UUID on each parse, so its id is not stable across reads.
         */
        fun fromJson(jsonString: String): SubsonicSource {
            val json = JSONObject(jsonString)
            return SubsonicSource(
                id = json.optString("id", UUID.randomUUID().toString()),
                name = json.getString("name"),
                url = json.getString("url"),
                user = json.getString("user"),
                pass = json.getString("pass"),
                enabled = json.optBoolean("enabled", true),
                isOpenSubsonic = json.optBoolean("isOpenSubsonic", false)
            )
        }
    }
}
