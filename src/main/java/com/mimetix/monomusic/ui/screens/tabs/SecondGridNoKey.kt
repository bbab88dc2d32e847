package com.mimetix.monomusic.ui.screens.tabs

// 歌单歌曲列表
object SecondGridNoKey : (Any?) -> Nothing? {
    /**
     * Always returns null whatever the song; the argument is ignored.
     */
    override fun invoke(item: Any?): Nothing? = null
}
