/*
 * Turns audio metadata into display text: sizes in decimal units, mm:ss.cc times, quality tags and
 * detail strings, plus a stable colour for each title and artist. Bitrates are normalised to kbps
 * with a per-format threshold and, when no usable value is reported, estimated from file size and
 * duration.
 */
package com.mimetix.monomusic.utils

import com.mimetix.monomusic.data.AudioQuality
import java.util.Locale
import java.util.Random
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

object FormatUtils {
    private val losslessFormats = setOf("FLAC", "WAV", "APE", "ALAC", "DSD", "DSF", "DFF", "DSL")

    fun formatFileSize(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // Uses steps of 1000: 1_500_000 gives 6.18 / 3, truncated to 2, so "1.50 MB". Values of a
        // petabyte and above stay in TB, and the decimal separator follows the default locale.
        val digitGroups = (log10(bytes.toDouble()) / log10(1000.0)).toInt().coerceIn(0, units.size - 1)
        return String.format(Locale.getDefault(), "%.2f %s", bytes / 1000.0.pow(digitGroups.toDouble()), units[digitGroups])
    }

    /**
     * 格式化文件大小 (MB)
     * 如果小于 1GB，显示为 MB
     * 如果大于等于 1GB，显示为 GB (保留1位小数)
     */
    fun formatMB(mb: Long): String {
        // 1536 gives "1.5 GB".
        return if (mb < 1000) {
            "$mb MB"
        } else {
            val gb = mb / 1000f
            String.format(Locale.getDefault(), "%.1f GB", gb)
        }
    }

    fun generateColor(title: String, artist: String): Int {
        val hash = (title + artist).hashCode()
        // Seeding with the hash gives the same colour for the same title and artist, and setting
        // the top byte makes it fully opaque.
        val random = Random(hash.toLong())
        // 返回带 Alpha 的 Int
        return random.nextInt() or 0xFF000000.toInt()
    }

    fun formatTime(ms: Long): String {
        val totalSeconds = ms / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        // 61_234 ms gives "01:01.23"; minutes keep counting past 59.
        val centis = (ms % 1000) / 10 // 精确到 10ms (百分之一秒)
        return String.format(Locale.getDefault(), "%02d:%02d.%02d", minutes, seconds, centis)
    }

    fun generateQualityTag(quality: AudioQuality): String {
        return when (quality) {
            AudioQuality.HI_RES -> "Hi-Res"
            AudioQuality.LOSSLESS -> "SQ"
            AudioQuality.HIGH -> "HQ"
            else -> "STD"
        }
    }

    fun normalizeBitrateKbps(format: String, bitrate: Int): Int {
        if (bitrate <= 0) return 0

        val upperFormat = format.uppercase(Locale.ROOT)
        // Values above the threshold are treated as bits per second: FLAC 900_000 becomes 900
        // while FLAC 900 stays 900, and MP3 320_000 becomes 320.
        val likelyBpsThreshold = if (upperFormat in losslessFormats) 50_000 else 2_000
        return if (bitrate > likelyBpsThreshold) {
            (bitrate / 1000.0).roundToInt().coerceAtLeast(1)
        } else {
            bitrate
        }
    }

    fun estimateBitrateKbps(sizeBytes: Long, durationMs: Long): Int {
        if (sizeBytes <= 0L || durationMs <= 0L) return 0

        // Bits per millisecond equal kilobits per second, so 5_000_000 bytes over 200_000 ms give
        // 200 kbps.
        val kbps = (sizeBytes * 8.0) / durationMs.toDouble()
        return kbps.roundToInt().coerceAtLeast(1)
    }

    fun resolveBitrateKbps(
        format: String,
        rawBitrate: Int,
        sizeBytes: Long = 0L,
        durationMs: Long = 0L
    ): Int {
        val normalized = normalizeBitrateKbps(format, rawBitrate)
        // A reported bitrate wins; the estimate is used only when the reported value is zero or
        // negative.
        if (normalized > 0) return normalized
        return estimateBitrateKbps(sizeBytes, durationMs)
    }

    /**
     * 生成详细的品质标签
     * 示例: "FLAC | 24bit | 48.0kHz" 或 "MP3 | 320kbps"
     */
    fun generateQualityDetail(
        format: String,
        quality: AudioQuality,
        bitDepth: Int,
        sampleRate: Int,
        bitrate: Int
    ): String {
        val sb = StringBuilder()
        sb.append(format)
        
        if (quality == AudioQuality.HI_RES || quality == AudioQuality.LOSSLESS) {
            if (bitDepth > 0) sb.append(" | ${bitDepth}bit")
            if (sampleRate > 0) {
                if (sampleRate >= 1000) {
                    // 44100 shows as "44.1kHz" and 48000 as "48.0kHz".
                    sb.append(" | ${sampleRate / 1000.0}kHz")
                } else {
                    sb.append(" | ${sampleRate}Hz")
                }
            }
        } else {
            // Other qualities show the bitrate instead of bit depth and sample rate.
            if (bitrate > 0) sb.append(" | ${bitrate}kbps")
        }
        return sb.toString()
    }
}
