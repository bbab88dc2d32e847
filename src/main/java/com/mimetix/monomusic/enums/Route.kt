/*
 * Navigation destinations whose string form is the lowercase name, so PLAYER yields "player".
 */
package com.mimetix.monomusic.enums

enum class Route {
    EXPLORE,
    LIBRARY,
    PLAYER,
    SETTINGS;

    override fun toString(): String {
        return name.lowercase()
    }
}
