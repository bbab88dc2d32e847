/*
 * Binds an Equalizer, a BassBoost and a Virtualizer to one audio session and keeps them in step
 * with values persisted through SettingsManager. Every setter writes the setting first and then
 * applies it to the live effect if one exists. Changes made while no session is attached therefore
 * still take effect when onAudioSessionIdChanged later builds the effects and runs
 * applySavedSettings. Equalizer levels are stored in a fixed ten-band layout. The device's own
 * bands are mapped to and from that layout by linear interpolation on a log-frequency axis.
 */
package com.mimetix.monomusic.player

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.Bundle
import com.mimetix.monomusic.utils.SettingsManager
import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * 统一管理 AudioEffect（EQ / BassBoost / Virtualizer）。
 */
class AudioEffectsManager {

    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    private var lastSessionId = 0
    /**
     * Fixed ten-band layout, in Hz, in which stored band levels are expressed, whatever number of
     * bands the device equalizer has.
     */
    private val virtualBandFreqsHz = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

    fun onAudioSessionIdChanged(sessionId: Int) {
        // Non-positive ids and a repeat of the current session are ignored, so effects are rebuilt
        // only when the session really changes.
        if (sessionId <= 0 || sessionId == lastSessionId) return
        release()
        try {
            equalizer = Equalizer(0, sessionId)
            bassBoost = BassBoost(0, sessionId)
            virtualizer = Virtualizer(0, sessionId)
            // Set only after all three effects are constructed; if a later step throws, release
            // resets it to 0, so the same id can be tried again.
            lastSessionId = sessionId
            applySavedSettings()
        } catch (_: Exception) {
            // A failure in any constructor or in applying settings drops every effect, rather than
            // leaving a partial set attached.
            release()
        }
    }

    fun release() {
        try {
            equalizer?.release()
            bassBoost?.release()
            virtualizer?.release()
        } catch (_: Exception) {
        } finally {
            // Runs even if a release call throws, so the manager always ends with no effects and
            // no session.
            equalizer = null
            bassBoost = null
            virtualizer = null
            lastSessionId = 0
        }
    }

    fun setEnabled(enabled: Boolean) {
        SettingsManager.setEqEnabled(enabled)
        equalizer?.setEnabled(enabled)
    }

    fun setPreset(preset: Int) {
        SettingsManager.setEqPreset(preset)
        val eq = equalizer ?: return
        val presetCount = eq.numberOfPresets.toInt()
        // An index outside the device's presets, such as -1 for the custom state, falls back to
        // the stored ten-band levels.
        if (preset in 0 until presetCount) {
            eq.usePreset(preset.toShort())
        } else {
            applyBandLevels(SettingsManager.eqBands.value)
        }
    }

    fun setBandLevels(levels: IntArray) {
        // Storing -1 marks the custom state, so applySavedSettings restores these bands rather
        // than a preset.
        SettingsManager.setEqPreset(-1)
        val normalized = SettingsManager.normalizeEqBands(levels.toList(), virtualBandFreqsHz.size)
        SettingsManager.setEqBands(normalized)
        applyBandLevels(normalized)
    }

    fun reset() {
        // Captured so the enabled state can be re-applied after the band writes.
        val wasEnabled = SettingsManager.eqEnabled.value
        val eq = equalizer
        // With no live equalizer, only the stored settings are zeroed.
        if (eq == null) {
            SettingsManager.setEqPreset(-1)
            SettingsManager.setEqBands(List(virtualBandFreqsHz.size) { 0 })
            return
        }

        val zeros = IntArray(virtualBandFreqsHz.size) { 0 }
        SettingsManager.setEqPreset(-1)
        SettingsManager.setEqBands(zeros.toList())
        applyBandLevels(zeros.toList())
        eq.setEnabled(wasEnabled)
    }

    /**
     * Bass boost and virtualizer availability come from whether those effects exist, not from the
     * equalizer's info.
     */
    fun buildEqInfoBundle(): Bundle {
        val eqInfo = getEqInfo()
        return Bundle().apply {
            putBoolean(AudioEffectsCommands.KEY_EQ_AVAILABLE, eqInfo.available)
            putInt(AudioEffectsCommands.KEY_EQ_MIN_LEVEL, eqInfo.minLevel)
            putInt(AudioEffectsCommands.KEY_EQ_MAX_LEVEL, eqInfo.maxLevel)
            putIntArray(AudioEffectsCommands.KEY_EQ_BAND_FREQS, eqInfo.bandFreqs.toIntArray())
            putIntArray(AudioEffectsCommands.KEY_EQ_BAND_LEVELS, eqInfo.bandLevels.toIntArray())
            putStringArray(AudioEffectsCommands.KEY_EQ_PRESETS, eqInfo.presets.toTypedArray())
            putInt(AudioEffectsCommands.KEY_EQ_PRESET, eqInfo.currentPreset)
            putBoolean(AudioEffectsCommands.KEY_EQ_ENABLED, eqInfo.enabled)
            putBoolean(AudioEffectsCommands.KEY_BASS_BOOST_AVAILABLE, bassBoost != null)
            putBoolean(AudioEffectsCommands.KEY_BASS_BOOST_ENABLED, SettingsManager.bassBoostEnabled.value)
            putInt(AudioEffectsCommands.KEY_BASS_BOOST_STRENGTH, SettingsManager.bassBoostStrength.value.toInt())
            putBoolean(AudioEffectsCommands.KEY_VIRTUALIZER_AVAILABLE, virtualizer != null)
            putBoolean(AudioEffectsCommands.KEY_VIRTUALIZER_ENABLED, SettingsManager.virtualizerEnabled.value)
            putInt(AudioEffectsCommands.KEY_VIRTUALIZER_STRENGTH, SettingsManager.virtualizerStrength.value.toInt())
        }
    }

    fun getEqInfo(): EqInfo {
        // With no equalizer, reports itself unavailable with a 0..0 range, and shows the stored
        // levels normalized to ten bands.
        val eq = equalizer ?: return EqInfo(
            available = false,
            minLevel = 0,
            maxLevel = 0,
            bandFreqs = virtualBandFreqsHz.toList(),
            bandLevels = SettingsManager.normalizeEqBands(SettingsManager.eqBands.value, virtualBandFreqsHz.size),
            presets = emptyList(),
            currentPreset = SettingsManager.eqPreset.value,
            enabled = SettingsManager.eqEnabled.value,
            bassBoostAvailable = false,
            bassBoostEnabled = SettingsManager.bassBoostEnabled.value,
            bassBoostStrength = SettingsManager.bassBoostStrength.value.toInt(),
            virtualizerAvailable = false,
            virtualizerEnabled = SettingsManager.virtualizerEnabled.value,
            virtualizerStrength = SettingsManager.virtualizerStrength.value.toInt()
        )

        // Per the Android Equalizer API this is a two-element min/max array in millibels.
        val range = eq.bandLevelRange
        val minLevel = range[0]
        val maxLevel = range[1]
        // Read back from the device, so the levels reflect an applied preset as well as custom
        // bands.
        val virtualBandLevels = getVirtualBandLevelsFromEq(eq)
        val presets = buildList(eq.numberOfPresets.toInt()) {
            for (i in 0 until eq.numberOfPresets.toInt()) add(eq.getPresetName(i.toShort()))
        }
        return EqInfo(
            available = true,
            minLevel = minLevel.toInt(),
            maxLevel = maxLevel.toInt(),
            bandFreqs = virtualBandFreqsHz.toList(),
            bandLevels = virtualBandLevels,
            presets = presets,
            currentPreset = SettingsManager.eqPreset.value,
            enabled = SettingsManager.eqEnabled.value,
            bassBoostAvailable = bassBoost != null,
            bassBoostEnabled = SettingsManager.bassBoostEnabled.value,
            bassBoostStrength = SettingsManager.bassBoostStrength.value.toInt(),
            virtualizerAvailable = virtualizer != null,
            virtualizerEnabled = SettingsManager.virtualizerEnabled.value,
            virtualizerStrength = SettingsManager.virtualizerStrength.value.toInt()
        )
    }

    private fun applySavedSettings() {
        val eq = equalizer ?: return
        val preset = SettingsManager.eqPreset.value
        if (preset in 0 until eq.numberOfPresets.toInt()) {
            eq.usePreset(preset.toShort())
        } else {
            applyBandLevels(SettingsManager.eqBands.value)
        }
        // Enabled state is applied after the levels, whichever path set them.
        eq.setEnabled(SettingsManager.eqEnabled.value)
        applyBassBoostSettings()
        applyVirtualizerSettings()
    }

    private fun applyBassBoostSettings() {
        bassBoost?.let { bb ->
            bb.setEnabled(SettingsManager.bassBoostEnabled.value)
            // Strength is written only when the effect reports support for it; the enabled flag is
            // applied either way.
            if (bb.strengthSupported) {
                bb.setStrength(SettingsManager.bassBoostStrength.value.toShort())
            }
        }
    }

    private fun applyVirtualizerSettings() {
        virtualizer?.let { v ->
            v.setEnabled(SettingsManager.virtualizerEnabled.value)
            if (v.strengthSupported) {
                v.setStrength(SettingsManager.virtualizerStrength.value.toShort())
            }
        }
    }

    fun setBassBoostEnabled(enabled: Boolean) {
        SettingsManager.setBassBoostEnabled(enabled)
        bassBoost?.setEnabled(enabled)
    }
    fun setBassBoostStrength(strength: Int) {
        SettingsManager.setBassBoostStrength(strength)
        bassBoost?.let { if (it.strengthSupported) it.setStrength(strength.toShort()) }
    }
    fun setVirtualizerEnabled(enabled: Boolean) {
        SettingsManager.setVirtualizerEnabled(enabled)
        virtualizer?.setEnabled(enabled)
    }
    fun setVirtualizerStrength(strength: Int) {
        SettingsManager.setVirtualizerStrength(strength)
        virtualizer?.let { if (it.strengthSupported) it.setStrength(strength.toShort()) }
    }

    private fun applyBandLevels(levels: List<Int>) {
        val eq = equalizer ?: return
        // An empty list leaves the device bands unchanged.
        if (levels.isEmpty()) return
        val range = eq.bandLevelRange
        val minLevel = range[0].toInt()
        val maxLevel = range[1].toInt()
        // The ten stored levels are resampled at each device band's centre frequency.
        val actualLevels = mapVirtualToActualLevels(eq, levels)

        // Never writes more bands than the device has or than were computed.
        val limit = minOf(eq.numberOfBands.toInt(), actualLevels.size)
        for (i in 0 until limit) {
            // Each value is clamped to the device range before narrowing to Short, so it cannot
            // wrap.
            eq.setBandLevel(i.toShort(), actualLevels[i].coerceIn(minLevel, maxLevel).toShort())
        }
    }

    private fun getVirtualBandLevelsFromEq(eq: Equalizer): List<Int> {
        val bandCount = eq.numberOfBands.toInt()
        // A device with no bands yields ten zero levels.
        if (bandCount <= 0) return List(virtualBandFreqsHz.size) { 0 }
        // getCenterFreq 返回毫赫兹，换算为赫兹
        val eqFreqs = IntArray(bandCount) { i ->
            (eq.getCenterFreq(i.toShort()) / 1000).coerceAtLeast(1)
        }
        val eqLevels = IntArray(bandCount) { i -> eq.getBandLevel(i.toShort()).toInt() }
        // Each of the ten layout frequencies is interpolated from the device bands, clamping to
        // the end bands outside their range.
        return virtualBandFreqsHz.map { hz -> interpolateOnLogScale(hz, eqFreqs, eqLevels) }
    }

    private fun mapVirtualToActualLevels(eq: Equalizer, virtualLevels: List<Int>): IntArray {
        val bandCount = eq.numberOfBands.toInt()
        if (bandCount <= 0) return IntArray(0)
        val eqFreqs = IntArray(bandCount) { i ->
            (eq.getCenterFreq(i.toShort()) / 1000).coerceAtLeast(1)
        }
        // Normalized again here, because callers may pass lists that are not ten entries long.
        val normalizedVirtual = SettingsManager.normalizeEqBands(virtualLevels, virtualBandFreqsHz.size)
        return IntArray(eqFreqs.size) { i ->
            interpolateOnLogScale(eqFreqs[i], virtualBandFreqsHz, normalizedVirtual.toIntArray())
        }
    }

    /**
     * Example: reference 1000 Hz at 100 and 2000 Hz at 300, target 1414 Hz. The logs are 3.0,
     * 3.301 and 3.150, so t is about 0.5 and the result rounds to 200.
     */
    private fun interpolateOnLogScale(
        targetFreqHz: Int,
        refFreqsHz: IntArray,
        refLevels: IntArray
    ): Int {
        if (refFreqsHz.isEmpty() || refLevels.isEmpty()) return 0
        val targetLog = log10(targetFreqHz.coerceAtLeast(1).toDouble())
        val refLogs = DoubleArray(refFreqsHz.size) { i ->
            log10(refFreqsHz[i].coerceAtLeast(1).toDouble())
        }
        // Targets below the first reference or above the last take that end's level; nothing is
        // extrapolated.
        if (targetLog <= refLogs.first()) return refLevels.first()
        if (targetLog >= refLogs.last()) return refLevels.last()

        var right = 1
        // Finds the first reference at or above the target; this assumes reference frequencies are
        // ascending.
        while (right < refLogs.size && targetLog > refLogs[right]) {
            right++
        }
        val left = right - 1
        val span = refLogs[right] - refLogs[left]
        // Guards against two references with the same frequency, which would otherwise divide by
        // zero.
        val t = if (span == 0.0) 0.0 else (targetLog - refLogs[left]) / span
        val mapped = refLevels[left] + ((refLevels[right] - refLevels[left]) * t)
        return mapped.roundToInt()
    }
}
