package com.mimetix.monomusic.player

/**
 * 均衡器状態情報
 */
data class EqInfo(
    val available: Boolean,           // 均衡器が利用可能か
    val minLevel: Int,                // 最小ゲイン
    val maxLevel: Int,                // 最大ゲイン
    val bandFreqs: List<Int>,         // 帯域中心周波数
    val bandLevels: List<Int>,        // 各帯域ゲイン
    val presets: List<String>,        // プリセット名一覧
    val currentPreset: Int,           // 現在のプリセット番号
    val enabled: Boolean,             // 有効/無効
    val bassBoostAvailable: Boolean = false,
    val bassBoostEnabled: Boolean = false,
    val bassBoostStrength: Int = 0,
    val virtualizerAvailable: Boolean = false,
    val virtualizerEnabled: Boolean = false,
    val virtualizerStrength: Int = 0
)
