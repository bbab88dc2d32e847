/*
 * Reads FLAC files directly. Both public readers check the four-byte "fLaC" marker, then walk the
 * metadata blocks, each a one-byte header followed by a 24-bit big-endian length, and skip blocks
 * until they reach the one they need. readStreamInfo decodes sample rate, bit depth and channels
 * from STREAMINFO; readLyrics passes the VORBIS_COMMENT block to parseVorbisComment, whose lengths
 * are little-endian. A missing file, a wrong marker, no matching block or any exception yields
 * null.
 */
package com.mimetix.monomusic.utils

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object FlacMetadataReader {
    data class StreamInfo(
        val sampleRate: Int,
        val bitDepth: Int,
        val channels: Int
    )

    fun readStreamInfo(path: String): StreamInfo? {
        return try {
            val file = File(path)
            if (!file.exists()) return null

            RandomAccessFile(file, "r").use { raf ->
                // 检查 FLAC 标志
                val marker = ByteArray(4)
                raf.read(marker)
                // A file shorter than four bytes also fails this check.
                if (String(marker, Charsets.UTF_8) != "fLaC") return null

                while (true) {
                    val header = raf.read()
                    if (header == -1) break

                    // Bit 7 flags the last metadata block and the low seven bits give its type, so
                    // header 0x84 is a final type-4 block.
                    val isLast = (header and 0x80) != 0
                    val blockType = header and 0x7F
                    val length = readBigEndianInt(raf)

                    if (blockType == 0) {
                        val data = ByteArray(length)
                        raf.read(data)
                        // The fields below sit at fixed offsets, so shorter blocks are rejected.
                        // For 44100 Hz, data[10]=0x0A, data[11]=0xC4 and the high nibble 4 of
                        // data[12] give 40960+3136+4=44100.
                        if (length >= 18) {
                            // 解析 STREAMINFO 块
                            // 采样率: 20 位 (data[10-12])
                            val sampleRate = ((data[10].toInt() and 0xFF) shl 12) or
                                    ((data[11].toInt() and 0xFF) shl 4) or
                                    ((data[12].toInt() and 0xF0) shr 4)
                            
                            // 位深度: 5 位 (data[12-13])
                            val bitDepth = (((data[12].toInt() and 0x01) shl 4) or
                                    ((data[13].toInt() and 0xF0) shr 4)) + 1
                            
                            // 声道数: 3 位 (data[12])
                            val channels = ((data[12].toInt() and 0x0E) shr 1) + 1
                            
                            // Channels and bit depth are stored minus one: data[12]=0x42 gives
                            // ((0x42 and 0x0E) shr 1)+1 = 2 channels, and with data[13]=0xF0 the
                            // bit depth is (0 or 15)+1 = 16.
                            return StreamInfo(sampleRate, bitDepth, channels)
                        }
                        // A STREAMINFO block too short to decode ends the search with null instead
                        // of scanning later blocks.
                        break
                    } else {
                        raf.skipBytes(length)
                    }
                    // Stopping after the flagged last block keeps audio frames from being read as
                    // block headers.
                    if (isLast) break
                }
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Only the first VORBIS_COMMENT block is examined, and its result is returned even when it
     * holds no lyrics tag.
     */
    fun readLyrics(path: String): String? {
        return try {
            val file = File(path)
            if (!file.exists()) return null

            RandomAccessFile(file, "r").use { raf ->
                // Check for FLAC marker
                val marker = ByteArray(4)
                raf.read(marker)
                if (String(marker, Charsets.UTF_8) != "fLaC") return null

                while (true) {
                    val header = raf.read()
                    if (header == -1) break

                    val isLast = (header and 0x80) != 0
                    val blockType = header and 0x7F
                    val length = readBigEndianInt(raf)

                    if (blockType == 4) { // VORBIS_COMMENT
                        return parseVorbisComment(raf, length)
                    } else {
                        // Skip other blocks
                        raf.skipBytes(length)
                    }

                    if (isLast) break
                }
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Skips the vendor string, then returns the value of the first comment whose key, ignoring
     * case, is LYRICS, UNSYNCEDLYRICS or UNSYNCED LYRICS.
     */
    private fun parseVorbisComment(raf: RandomAccessFile, length: Int): String? {
        // Recorded so the finally block can move the pointer to the block end however far parsing
        // got.
        val startPos = raf.filePointer
        try {
            // Vendor Length (4 bytes, little-endian)
            val vendorLen = readLittleEndianInt(raf)
            raf.skipBytes(vendorLen)

            // User Comment List Length (4 bytes, little-endian)
            val listLen = readLittleEndianInt(raf)
            // A negative count leaves the loop empty and the method returns null.
            for (i in 0 until listLen) {
                val commentLen = readLittleEndianInt(raf)
                val commentData = ByteArray(commentLen)
                raf.read(commentData)
                val comment = String(commentData, Charsets.UTF_8)

                // Look for LYRICS, UNSYNCEDLYRICS or UNSYNCED LYRICS
                if (comment.startsWith("LYRICS=", true) || comment.startsWith("UNSYNCEDLYRICS=", true) || comment.startsWith("UNSYNCED LYRICS=", true)) {
                    // Splits at the first '=', so "LYRICS=a=b" yields "a=b".
                    return comment.substringAfter('=')
                }
            }
        } catch (e: Exception) {
            // Malformed block: no lyrics
        } finally {
            // Ensure we skip to the end of the block
            val currentPos = raf.filePointer
            val blockEnd = startPos + length
            if (blockEnd > currentPos) {
                // Only ever moves forward; if reading ran past the declared length, the pointer
                // stays where it is.
                raf.skipBytes((blockEnd - currentPos).toInt())
            }
        }
        return null
    }

    /**
     * Reads the three-byte block length field, so bytes 00 00 22 give 34.
     */
    private fun readBigEndianInt(raf: RandomAccessFile): Int {
        val bytes = ByteArray(3)
        raf.read(bytes)
        return ((bytes[0].toInt() and 0xFF) shl 16) or
                ((bytes[1].toInt() and 0xFF) shl 8) or
                (bytes[2].toInt() and 0xFF)
    }

    /**
     * Vorbis comment lengths are little-endian, unlike FLAC block lengths, so bytes 05 00 00 00
     * give 5.
     */
    private fun readLittleEndianInt(raf: RandomAccessFile): Int {
        val bytes = ByteArray(4)
        raf.read(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
    }
}
