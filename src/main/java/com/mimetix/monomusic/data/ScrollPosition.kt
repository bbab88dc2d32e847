package com.mimetix.monomusic.data

/**
 * 滚动位置数据类
 */
data class ScrollPosition(
    val index: Int = 0, val offset: Int = 0,
    val anchorId: Long = -1L  // 锚定项唯一 ID
)
