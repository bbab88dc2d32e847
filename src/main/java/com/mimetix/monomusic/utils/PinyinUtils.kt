package com.mimetix.monomusic.utils

import android.icu.text.Transliterator

object PinyinUtils {
    /**
     * Converts any script to Latin, strips accents down to ASCII, then uppercases.
     */
    private val transliterator = Transliterator.getInstance("Any-Latin; Latin-ASCII; Any-Upper")

    fun getInitial(text: String?): String {
        if (text.isNullOrBlank()) return "#"
        val firstChar = text.trim().first()

        // Digits, punctuation and symbols all group under "#".
        if (!firstChar.isLetter()) return "#"

        // If it's already an English letter, return it uppercase
        if (firstChar in 'A'..'Z' || firstChar in 'a'..'z') {
            return firstChar.uppercaseChar().toString()
        }

        // For Chinese or other scripts, transliterate to Latin
        try {
            val latin = transliterator.transliterate(firstChar.toString())
            val initial = latin.firstOrNull()?.uppercaseChar() ?: '#'
            // A script that maps to no A–Z letter still falls back to "#".
            return if (initial in 'A'..'Z') initial.toString() else "#"
        } catch (e: Exception) {
            return "#"
        }
    }

    fun getPinyinForSort(text: String?): String {
        // Sort key for null or blank text is empty.
        if (text.isNullOrBlank()) return ""
        return try {
            // Convert to Latin (Pinyin for Chinese)
            transliterator.transliterate(text).lowercase()
        } catch (e: Exception) {
            text.lowercase()
        }
    }
}
