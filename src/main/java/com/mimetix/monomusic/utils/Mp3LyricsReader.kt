package com.mimetix.monomusic.utils

import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.util.Locale

/**
 * Reads lyrics embedded in an MP3's ID3v2.3 / ID3v2.4 tag: the first non-blank USLT frame, else
 * the first SYLT frame turned into LRC lines ("[mm:ss.xx]text").
 */
object Mp3LyricsReader {

    fun readLyrics(path: String): String? {
        val file = File(path)
        if (!file.exists()) return null

        RandomAccessFile(file, "r").use { raf ->
            // 10-byte header: "ID3", major version, revision, flags, 4-byte syncsafe size
            val header = ByteArray(10)
            if (raf.read(header) != 10) return null
            if (header[0] != 'I'.code.toByte() || header[1] != 'D'.code.toByte() || header[2] != '3'.code.toByte()) return null
            val version = header[3].toInt()
            if (version != 3 && version != 4) return null
            val flags = header[5].toInt()
            val tagSize = syncsafe(header, 6)
            if (tagSize <= 0 || tagSize > file.length()) return null

            val tag = ByteArray(tagSize)
            raf.readFully(tag)
            // Tag-wide unsynchronisation (flag 0x80) inserts 0x00 after every 0xFF.
            val data = if (version == 3 && (flags and 0x80) != 0) unsynchronise(tag) else tag

            var pos = 0
            // Extended header (flag 0x40): the v2.3 size excludes its own 4 bytes, the v2.4 size is
            // syncsafe and includes them.
            if ((flags and 0x40) != 0 && data.size >= 4) {
                pos = if (version == 4) syncsafe(data, 0) else bigEndian(data, 0) + 4
            }

            var syncedLyrics: String? = null
            while (pos + 10 <= data.size) {
                // Padding (zero bytes) ends the frames.
                if (data[pos].toInt() == 0) break
                val id = String(data, pos, 4, Charsets.ISO_8859_1)
                val size = if (version == 4) syncsafe(data, pos + 4) else bigEndian(data, pos + 4)
                val formatFlags = data[pos + 9].toInt()
                val start = pos + 10
                if (size <= 0 || start + size > data.size) break
                var frame = data.copyOfRange(start, start + size)
                pos = start + size

                if (id != "USLT" && id != "SYLT") continue
                if (version == 4) {
                    // Data length indicator (0x01) prefixes 4 bytes; frame unsynchronisation is 0x02.
                    if ((formatFlags and 0x01) != 0 && frame.size >= 4) frame = frame.copyOfRange(4, frame.size)
                    if ((formatFlags and 0x02) != 0) frame = unsynchronise(frame)
                }
                // Compressed or encrypted frames are skipped.
                val skip = if (version == 4) (formatFlags and 0x0C) != 0 else (formatFlags and 0xC0) != 0
                if (skip || frame.size < 4) continue

                if (id == "USLT") {
                    val text = parseUslt(frame)
                    if (!text.isNullOrBlank()) return text
                } else if (syncedLyrics == null) {
                    syncedLyrics = parseSylt(frame)
                }
            }
            return syncedLyrics?.takeIf { it.isNotBlank() }
        }
    }

    // USLT: encoding, 3-byte language, content descriptor (terminated), lyrics text
    private fun parseUslt(frame: ByteArray): String? {
        val encoding = frame[0].toInt()
        val descriptorEnd = findTerminator(frame, 4, encoding)
        val textStart = descriptorEnd + terminatorLength(encoding)
        if (textStart > frame.size) return null
        return decode(frame, textStart, frame.size, encoding)
    }

    // SYLT: encoding, 3-byte language, timestamp format, content type, descriptor, then pairs of
    // terminated text and a 4-byte timestamp. Only millisecond timestamps (format 2) are used.
    private fun parseSylt(frame: ByteArray): String? {
        if (frame.size < 6) return null
        val encoding = frame[0].toInt()
        val timestampFormat = frame[4].toInt()
        if (timestampFormat != 2) return null
        val term = terminatorLength(encoding)
        var pos = findTerminator(frame, 6, encoding) + term
        val sb = StringBuilder()
        while (pos < frame.size) {
            val end = findTerminator(frame, pos, encoding)
            if (end + term + 4 > frame.size) break
            val text = decode(frame, pos, end, encoding).trim('\n', '\r')
            val time = bigEndian(frame, end + term).toLong()
            val minutes = time / 60000
            val seconds = (time % 60000) / 1000
            val hundredths = (time % 1000) / 10
            sb.append(String.format(Locale.US, "[%02d:%02d.%02d]%s\n", minutes, seconds, hundredths, text))
            pos = end + term + 4
        }
        return sb.toString().ifBlank { null }
    }

    private fun terminatorLength(encoding: Int): Int = if (encoding == 1 || encoding == 2) 2 else 1

    // Index of the terminator at or after from, or the end of the frame when there is none.
    private fun findTerminator(data: ByteArray, from: Int, encoding: Int): Int {
        var i = from
        if (terminatorLength(encoding) == 2) {
            while (i + 1 < data.size) {
                if (data[i].toInt() == 0 && data[i + 1].toInt() == 0) return i
                i += 2
            }
            return data.size
        }
        while (i < data.size) {
            if (data[i].toInt() == 0) return i
            i++
        }
        return data.size
    }

    // Encodings: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8
    private fun decode(data: ByteArray, start: Int, end: Int, encoding: Int): String {
        if (end <= start) return ""
        val charset: Charset = when (encoding) {
            1 -> Charsets.UTF_16
            2 -> Charsets.UTF_16BE
            3 -> Charsets.UTF_8
            else -> Charsets.ISO_8859_1
        }
        return String(data, start, end - start, charset).trimEnd('\u0000').removePrefix("\uFEFF")
    }

    // Removes the 0x00 that follows every 0xFF.
    private fun unsynchronise(data: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream(data.size)
        var i = 0
        while (i < data.size) {
            out.write(data[i].toInt())
            if ((data[i].toInt() and 0xFF) == 0xFF && i + 1 < data.size && data[i + 1].toInt() == 0) i++
            i++
        }
        return out.toByteArray()
    }

    private fun syncsafe(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0x7F) shl 21) or
            ((data[offset + 1].toInt() and 0x7F) shl 14) or
            ((data[offset + 2].toInt() and 0x7F) shl 7) or
            (data[offset + 3].toInt() and 0x7F)

    private fun bigEndian(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 24) or
            ((data[offset + 1].toInt() and 0xFF) shl 16) or
            ((data[offset + 2].toInt() and 0xFF) shl 8) or
            (data[offset + 3].toInt() and 0xFF)
}
