/*
 * Shared string constants that name custom commands for the equalizer, bass boost and virtualizer,
 * and the keys under which their state values are passed along with those commands.
 */
package com.mimetix.monomusic.player

object AudioEffectsCommands {
    /**
     * Each command string carries the same package prefix and a distinct suffix, so no two
     * commands share a name.
     */
    const val COMMAND_EQ_GET_INFO = "com.mimetix.monomusic.EQ_GET_INFO"
    const val COMMAND_EQ_ENABLE = "com.mimetix.monomusic.EQ_ENABLE"
    const val COMMAND_EQ_SET_BANDS = "com.mimetix.monomusic.EQ_SET_BANDS"
    const val COMMAND_EQ_SET_PRESET = "com.mimetix.monomusic.EQ_SET_PRESET"
    const val COMMAND_EQ_RESET = "com.mimetix.monomusic.EQ_RESET"

    const val COMMAND_BASS_BOOST_ENABLE = "com.mimetix.monomusic.BASS_BOOST_ENABLE"
    const val COMMAND_BASS_BOOST_SET_STRENGTH = "com.mimetix.monomusic.BASS_BOOST_SET_STRENGTH"

    const val COMMAND_VIRTUALIZER_ENABLE = "com.mimetix.monomusic.VIRTUALIZER_ENABLE"
    const val COMMAND_VIRTUALIZER_SET_STRENGTH = "com.mimetix.monomusic.VIRTUALIZER_SET_STRENGTH"

    /**
     * The keys are short and have no prefix, and each effect group has an availability key, an
     * enabled key and level or strength keys.
     */
    const val KEY_EQ_AVAILABLE = "eq_available"
    const val KEY_EQ_ENABLED = "eq_enabled"
    const val KEY_EQ_BAND_LEVELS = "eq_band_levels"
    const val KEY_EQ_BAND_FREQS = "eq_band_freqs"
    const val KEY_EQ_PRESETS = "eq_presets"
    const val KEY_EQ_PRESET = "eq_preset"
    const val KEY_EQ_MIN_LEVEL = "eq_min_level"
    const val KEY_EQ_MAX_LEVEL = "eq_max_level"

    const val KEY_BASS_BOOST_AVAILABLE = "bass_boost_available"
    const val KEY_BASS_BOOST_ENABLED = "bass_boost_enabled"
    const val KEY_BASS_BOOST_STRENGTH = "bass_boost_strength"

    const val KEY_VIRTUALIZER_AVAILABLE = "virtualizer_available"
    const val KEY_VIRTUALIZER_ENABLED = "virtualizer_enabled"
    const val KEY_VIRTUALIZER_STRENGTH = "virtualizer_strength"
}
