package com.mimetix.monomusic.player

import android.os.Bundle

import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.FutureCallback

/**
 * Turns the session reply's extras into EqInfo. onResult gets null when there is nothing to read.
 */
internal class EqInfoCallback(
    private val onResult: (EqInfo?) -> Unit
) : FutureCallback<SessionResult> {
    override fun onSuccess(result: SessionResult?) {
        val bundle: Bundle? = result?.extras
        // A reply without extras carries no EQ state, so it is reported like a failure.
        if (bundle == null) {
            onResult(null)
            return
        }
        // A missing key reads as unavailable.
        val available = bundle.getBoolean("eq_available", false)
        // Preset and enabled state are still passed on when the equalizer is unavailable.
        if (!available) {
            // Bass boost and virtualizer fields keep their defaults
            onResult(
                EqInfo(
                    available = false,
                    minLevel = 0,
                    maxLevel = 0,
                    bandFrequenciesMilliHz = emptyList(),
                    bandLevelsMillibel = emptyList(),
                    presetNames = emptyList(),
                    currentPreset = bundle.getInt("eq_preset", -1),
                    enabled = bundle.getBoolean("eq_enabled", false)
                )
            )
            return
        }
        onResult(
            EqInfo(
                available = true,
                minLevel = bundle.getInt("eq_min_level", 0),
                maxLevel = bundle.getInt("eq_max_level", 0),
                bandFrequenciesMilliHz = bundle.getIntArray("eq_band_freqs")?.toList() ?: emptyList(),
                bandLevelsMillibel = bundle.getIntArray("eq_band_levels")?.toList() ?: emptyList(),
                presetNames = bundle.getStringArray("eq_presets")?.toList() ?: emptyList(),
                currentPreset = bundle.getInt("eq_preset", -1),
                enabled = bundle.getBoolean("eq_enabled", false),
                bassBoostAvailable = bundle.getBoolean("bass_boost_available", false),
                bassBoostEnabled = bundle.getBoolean("bass_boost_enabled", false),
                bassBoostStrength = bundle.getInt("bass_boost_strength", 0),
                virtualizerAvailable = bundle.getBoolean("virtualizer_available", false),
                virtualizerEnabled = bundle.getBoolean("virtualizer_enabled", false),
                virtualizerStrength = bundle.getInt("virtualizer_strength", 0)
            )
        )
    }

    /**
     * Callers cannot tell a failed command from a reply that had no extras.
     */
    override fun onFailure(t: Throwable) {
        onResult(null)
    }
}
