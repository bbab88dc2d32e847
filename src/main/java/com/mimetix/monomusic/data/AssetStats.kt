/*
 * Totals for size and count, plus counts and ratios for four tiers, all defaulting to zero.
 */
package com.mimetix.monomusic.data

data class AssetStats(
    val totalSize: Long = 0,
    val totalCount: Int = 0,
    val hiResCount: Int = 0,
    val sqCount: Int = 0,
    val hqCount: Int = 0,
    val stdCount: Int = 0,
    val hiResRatio: Float = 0f,
    val sqRatio: Float = 0f,
    val hqRatio: Float = 0f,
    val stdRatio: Float = 0f
)
