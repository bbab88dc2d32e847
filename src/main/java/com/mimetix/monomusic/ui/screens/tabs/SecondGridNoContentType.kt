/*
 * Content-type function for the song grid; every call returns null.
 */
package com.mimetix.monomusic.ui.screens.tabs

// 歌单歌曲列表
object SecondGridNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
