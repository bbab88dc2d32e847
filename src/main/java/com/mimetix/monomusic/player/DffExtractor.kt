/*
 * Reads DSD audio from DFF files and hands it to a Media3 track as PCM. A DFF file here has an
 * outer "FRM8" or "FORM" chunk of type "DSD ". The first read call walks the chunk headers to find
 * the sample rate, channel count and raw data range. It then sets up the converter, the PCM
 * encoding, the buffers and a seek map. Each later read takes up to 4096 bytes per channel,
 * reverses the bit order of every byte, turns them into floats through Dsd2PcmConverter, packs
 * those into the chosen little-endian PCM layout and writes one key-frame sample stamped from its
 * byte offset.
 */
package com.mimetix.monomusic.player

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import androidx.media3.extractor.TrackOutput
import com.mimetix.monomusic.utils.SettingsManager
import kotlin.text.Charsets

class DffExtractor(context: Context) : Extractor {
    /**
     * Only the application context is kept; it is used when the encoding is chosen automatically.
     */
    private val appContext = context.applicationContext
    companion object {
        private const val TAG = "DffExtractor"

        // DSD 帧反转表：lsb<->msb，预计算避免内循环重复计算
        private val REVERSE_BITS = IntArray(256) { i ->
            var v = i; var r = 0
            // Each table entry holds its index with the eight bits in reverse order: the loop
            // moves the lowest bit of v into r eight times, so 0x01 becomes 0x80 and 0x06 becomes
            // 0x60.
            repeat(8) { r = (r shl 1) or (v and 1); v = v shr 1 }; r
        }
    }

    private var trackOutput: TrackOutput? = null
    private var extractorOutput: ExtractorOutput? = null
    private var converter: Dsd2PcmConverter? = null

    // 数据区边界
    var dataStartPosition: Long = -1
    /**
     * Absolute input offsets of the first byte of the "DSD " chunk data and of the byte just after
     * it; -1 in dataStartPosition means the header has not been parsed, which read checks on every
     * call.
     */
    var dataEndPosition: Long = -1

    var sampleRate: Int = 0
    /**
     * Raw DSD rate per channel and channel count, both filled from the "PROP"/"SND " sub-chunks;
     * header parsing succeeds only when both are above zero.
     */
    var channelCount: Int = 0

    /**
     * PCM output rate that goes with the decimation factor, both returned by
     * Dsd2PcmConverter.calculateDecimation.
     */
    private var outputSampleRate: Int = 0
    // 动态抽取因子，根据原始 DSD 采样率计算
    private var decimation = 1

    // 目标 PCM 编码（多格式支持：16/24-bit int、32-bit int、32-bit float）
    private var targetPcmEncoding = C.ENCODING_PCM_16BIT
    /**
     * Must match targetPcmEncoding, since it sizes the packed output buffer.
     */
    private var bytesPerSample = 2

    /**
     * Set when the outer chunk is "FRM8"; chunk sizes are then 8 bytes wide, otherwise 4.
     */
    private var isFrm8 = false
    private var currentPositionUs: Long = 0

    // 预分配缓冲，避免每帧 new
    private var dsdBuffer: ByteArray? = null
    private var pcmFloatBuffer: FloatArray? = null  // 支持各种输出格式
    private var pcmShortBuffer: ParsableByteArray? = null  // 根据目标编码动态分配
    /**
     * Makes sure the track format is sent once, before the first sample.
     */
    private var hasOutputFormat = false

    private var totalSampleCount: Long = 0

    /**
     * Only peeks, so the input position stays where it was; any read error counts as no match.
     */
    override fun sniff(input: ExtractorInput): Boolean {
        return try {
            val bytes = ByteArray(4)
            input.peekFully(bytes, 0, 4)
            val magic = String(bytes, Charsets.UTF_8)
            magic == "FRM8" || magic == "FORM"
        } catch (e: Exception) {
            false
        }
    }

    override fun init(output: ExtractorOutput) {
        this.extractorOutput = output
        // A single audio track with id 0; endTracks follows because no other track is added.
        trackOutput = output.track(0, C.TRACK_TYPE_AUDIO)
        output.endTracks()
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        // Setup runs once, on the first read, while no data start has been found.
        if (dataStartPosition == -1L) {
            if (!parseHeader(input)) {
                Log.e(TAG, "Failed to parse DFF header")
                // A header that can't be parsed ends the stream instead of raising an error.
                return C.RESULT_END_OF_INPUT
            }
            // 动态抽取因子 + 初始化转换器
            val (dec, outRate) = Dsd2PcmConverter.calculateDecimation(this.sampleRate)
            decimation = dec
            outputSampleRate = outRate
            converter = Dsd2PcmConverter(channelCount)
            // 选择目标 PCM 编码（多格式支持）
            targetPcmEncoding = when (SettingsManager.dsdOutputBitDepth.value) {
                PcmBitDepth.AUTO -> PcmEncodingSelector.selectBestEncoding(appContext, outputSampleRate, channelCount)
                PcmBitDepth.PCM_16BIT -> C.ENCODING_PCM_16BIT
                PcmBitDepth.PCM_24BIT -> C.ENCODING_PCM_24BIT
                PcmBitDepth.PCM_32BIT -> C.ENCODING_PCM_32BIT
                PcmBitDepth.PCM_32BIT_FLOAT -> C.ENCODING_PCM_FLOAT
            }
            bytesPerSample = bytesPerSampleForEncoding(targetPcmEncoding)
            // Each read handles at most 4096 bytes per channel, so all three buffers are sized
            // from that.
            dsdBuffer = ByteArray(channelCount * 4096)
            pcmFloatBuffer = FloatArray(channelCount * 4096)
            pcmShortBuffer = ParsableByteArray(channelCount * 4096 * bytesPerSample)
            // 以原始 DSD 比特率为基准计算时长与拖动表
            val dataBytesPerSecond = sampleRate.toLong() * channelCount / 8
            // Bytes times 8 give bits, divided by the total bit rate give seconds, times 1,000,000
            // give microseconds: at 2,822,400 Hz stereo, 1,411,200 data bytes give 1,411,200 ×
            // 8,000,000 / 5,644,800 = 2,000,000 µs.
            val durationUs = if (sampleRate > 0) (dataEndPosition - dataStartPosition) * 8000000L / (sampleRate.toLong() * channelCount) else 0L
            extractorOutput?.seekMap(object : SeekMap {
                override fun isSeekable() = true
                override fun getDurationUs() = durationUs
                override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints {
                    if (dataBytesPerSecond <= 0) return SeekMap.SeekPoints(SeekPoint(0, dataStartPosition))
                    // The offset is rounded down to a whole frame of one byte per channel so
                    // channels stay aligned: 1,000,000 µs at 2,822,400 Hz stereo gives 705,600
                    // bytes per second, so 705,600 bytes.
                    val bytesFromTime = timeUs * dataBytesPerSecond / 1_000_000 / channelCount * channelCount
                    // Clamped so the target lies inside the data chunk, at most one frame before
                    // its end.
                    val targetPos = (dataStartPosition + bytesFromTime).coerceAtMost(dataEndPosition - channelCount).coerceAtLeast(dataStartPosition)
                    // The time is worked back from the rounded offset, so the seek point reports
                    // where reading really restarts.
                    val targetUs = bytesFromTime * 8_000_000L / (sampleRate.toLong() * channelCount)
                    return SeekMap.SeekPoints(SeekPoint(targetUs, targetPos))
                }
            })
            Log.d(TAG, "Initialized: outRate=${outputSampleRate}, decimation=$decimation, channels=$channelCount, encoding=$targetPcmEncoding")
        }

        if (!hasOutputFormat) {
            val format = Format.Builder()
                .setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setChannelCount(channelCount)
                .setSampleRate(outputSampleRate)
                .setPcmEncoding(targetPcmEncoding)
                .build()
            trackOutput?.format(format)
            hasOutputFormat = true
        }

        val currentPos = input.position
        // Stops at the data chunk end, so chunks after the audio data are never read as samples.
        if (dataEndPosition != -1L && currentPos >= dataEndPosition) return C.RESULT_END_OF_INPUT

        val dsdDataBuffer = dsdBuffer!!
        val capacity = dsdDataBuffer.size
        var bytesToRead = (dataEndPosition - currentPos).coerceAtMost(capacity.toLong()).toInt()
        if (bytesToRead <= 0) return C.RESULT_END_OF_INPUT
        // Rounded down to whole frames; with 2 channels, 5 remaining bytes become 4.
        bytesToRead = (bytesToRead / channelCount) * channelCount
        if (bytesToRead == 0) {
            // Fewer bytes than one frame remain; they are skipped so the position reaches the data
            // end.
            input.skipFully((dataEndPosition - currentPos).toInt())
            return C.RESULT_END_OF_INPUT
        }

        input.readFully(dsdDataBuffer, 0, bytesToRead)

        // 反向位序 + Float DSD2PCM 转换，支持多格式输出
        for (i in 0 until bytesToRead) {
            // Every byte is replaced by its bit-reversed value from the table before conversion.
            dsdDataBuffer[i] = REVERSE_BITS[dsdDataBuffer[i].toInt() and 0xFF].toByte()
        }
        val bytesPerChannel = bytesToRead / channelCount
        val pcmFloats = pcmFloatBuffer!!
        // The return value is the number of PCM samples per channel, which sets how many floats
        // are packed below.
        val samplesPerChannel = converter!!.translateInterleaved(
            dsdDataBuffer, bytesPerChannel, pcmFloats, 0, decimation
        )

        // 根据目标编码转换 float -> PCM
        val pcmLen = samplesPerChannel * channelCount
        val shortBuf = pcmShortBuffer!!
        val bytes = shortBuf.data
        var o = 0

        // Floats are scaled to full range, clamped and written low byte first; for 16-bit, 1.0
        // becomes 32767 and 1.5 is clamped to 32767.
        for (i in 0 until pcmLen) {
            val sample = pcmFloats[i]
            when (targetPcmEncoding) {
                C.ENCODING_PCM_16BIT -> {
                    val s16 = (sample * 32767).toInt().coerceIn(-32768, 32767)
                    bytes[o++] = (s16 and 0xFF).toByte()
                    bytes[o++] = ((s16 shr 8) and 0xFF).toByte()
                }
                C.ENCODING_PCM_24BIT -> {
                    val s24 = (sample * 8388607).toInt().coerceIn(-8388608, 8388607)
                    bytes[o++] = (s24 and 0xFF).toByte()
                    bytes[o++] = ((s24 shr 8) and 0xFF).toByte()
                    bytes[o++] = ((s24 shr 16) and 0xFF).toByte()
                }
                C.ENCODING_PCM_32BIT -> {
                    // Multiplied as Long so values beyond the Int range can be clamped before
                    // narrowing.
                    val s32 = (sample * 2147483647).toLong().coerceIn(-2147483648L, 2147483647L).toInt()
                    bytes[o++] = (s32 and 0xFF).toByte()
                    bytes[o++] = ((s32 shr 8) and 0xFF).toByte()
                    bytes[o++] = ((s32 shr 16) and 0xFF).toByte()
                    bytes[o++] = ((s32 shr 24) and 0xFF).toByte()
                }
                C.ENCODING_PCM_FLOAT -> {
                    // Float output keeps the IEEE 754 bit pattern, written little-endian.
                    val raw = sample.toRawBits()
                    bytes[o++] = (raw and 0xFF).toByte()
                    bytes[o++] = ((raw shr 8) and 0xFF).toByte()
                    bytes[o++] = ((raw shr 16) and 0xFF).toByte()
                    bytes[o++] = ((raw shr 24) and 0xFF).toByte()
                }
            }
        }

        // Sets the readable range to the o packed bytes so sampleData takes exactly those.
        shortBuf.reset(o)
        trackOutput?.sampleData(shortBuf, o)

        // 以原始 DSD 数据位置计算时间戳
        val bytesPerFrame = channelCount.toLong()
        val currentDsdBytes = currentPos - dataStartPosition
        // The timestamp comes from the offset before this read: offset times 8,000,000 over the
        // total bit rate, the same formula the seek map uses.
        currentPositionUs = (currentDsdBytes * 8_000_000L) / (sampleRate.toLong() * bytesPerFrame)
        trackOutput?.sampleMetadata(
            currentPositionUs, C.BUFFER_FLAG_KEY_FRAME, o, 0, null
        )

        return Extractor.RESULT_CONTINUE
    }

    override fun seek(position: Long, timeUs: Long) {
        currentPositionUs = timeUs
        // Only the converter is reset; the parsed header and buffers stay, so setup does not run
        // again after a seek.
        converter?.reset()
    }

    override fun release() {
        // Drops the buffers; the parsed header fields are left as they are.
        dsdBuffer = null
        pcmFloatBuffer = null
        pcmShortBuffer = null
    }

    private fun parseHeader(input: ExtractorInput): Boolean {
        try {
            val header = ByteArray(4)
            input.readFully(header, 0, 4)
            val magic = String(header, Charsets.UTF_8)
            // FRM8 and FORM differ here only in the width of the size fields that follow.
            isFrm8 = magic == "FRM8"
            if (!isFrm8 && magic != "FORM") return false

            // The outer size is read and not used; chunks are walked until a read comes up short
            // or a result is reached.
            if (isFrm8) readLongBigEndian(input) else readIntBigEndian(input)
            val typeBuf = ByteArray(4)
            input.readFully(typeBuf, 0, 4)
            val formatType = String(typeBuf, Charsets.UTF_8)
            if (formatType != "DSD ") return false

            while (true) {
                val chunkIdBytes = ByteArray(4)
                // Fewer than 4 bytes means the input ended, which ends the chunk walk.
                if (input.read(chunkIdBytes, 0, 4) < 4) break
                val chunkSize = if (isFrm8) readLongBigEndian(input) else readIntBigEndian(input).toLong()
                val chunkId = String(chunkIdBytes, Charsets.UTF_8)
                val chunkDataPos = input.position
                val nextChunkPos = chunkDataPos + chunkSize

                when (chunkId) {
                    "DSD " -> {
                        dataStartPosition = chunkDataPos
                        dataEndPosition = nextChunkPos
                        // 必须同时拿到 sampleRate 与 channelCount 才算解析完成
                        if (sampleRate > 0 && channelCount > 0) {
                            return true
                        }
                    }
                    "PROP" -> {
                        val propType = ByteArray(4); input.readFully(propType, 0, 4)
                        // The size passed excludes the 4-byte "SND " tag just read.
                        if (String(propType, Charsets.UTF_8) == "SND ") parsePropSnd(input, chunkSize - 4)
                    }
                    "DST " -> {
                        Log.e(TAG, "Compressed DST is not supported")
                        // DST data is compressed and not handled, so the header is rejected.
                        return false
                    }
                }

                val skip = nextChunkPos - input.position
                if (skip > 0) input.skipFully(skip.toInt())
                // Chunks are padded to an even length, so an odd end is followed by one pad byte:
                // a chunk ending at offset 101 means the next one starts at 102.
                if (nextChunkPos % 2 != 0L) input.skipFully(1)
            }
            // Reached when the input ends without returning inside the loop; succeeds only if a
            // data chunk and both properties were found.
            return dataStartPosition != -1L && sampleRate > 0 && channelCount > 0
        } catch (e: java.io.IOException) {
            // A read error or cut-off input fails the track instead of ending it as empty.
            throw e
        } catch (e: Exception) {
            // Any other exception is logged and reported as a failed parse.
            Log.e(TAG, "parseHeader error", e)
            return false
        }
    }

    private fun parsePropSnd(input: ExtractorInput, size: Long) {
        val limit = input.position + size
        // Stops once no more than 4 bytes remain before the limit, too few for another sub-chunk
        // header.
        while (input.position < limit - 4) {
            val sub = ByteArray(4); input.readFully(sub, 0, 4)
            val subSize = if (isFrm8) readLongBigEndian(input) else readIntBigEndian(input).toLong()
            // Only the first value of each sub-chunk is read, the 4-byte rate of "FS  " or the
            // 2-byte count of "CHNL"; the rest is skipped below up to subLimit.
            val subLimit = input.position + subSize
            when (String(sub, Charsets.UTF_8)) {
                "FS  " -> { sampleRate = readIntBigEndian(input); Log.d(TAG, "Sample Rate: $sampleRate") }
                "CHNL" -> { channelCount = readShortBigEndian(input).toInt(); Log.d(TAG, "Channels: $channelCount") }
                "CMPR" -> {
                    val compType = ByteArray(4); input.readFully(compType, 0, 4)
                    // A compression type other than "NONE" only logs a warning here; a "DST " data
                    // chunk is rejected in the chunk walk.
                    if (String(compType, Charsets.UTF_8) != "NONE") Log.w(TAG, "Compression type ${String(compType, Charsets.UTF_8)} might not be supported")
                }
            }
            val skip = subLimit - input.position
            if (skip > 0) input.skipFully(skip.toInt())
            // Same even-length padding as for top-level chunks.
            if (subLimit % 2 != 0L) input.skipFully(1)
        }
    }

    private fun readIntBigEndian(input: ExtractorInput): Int {
        val b = ByteArray(4); input.readFully(b, 0, 4)
        // Four bytes, most significant first: 00 2B 11 00 gives 2,822,400.
        return ((b[0].toInt() and 0xFF) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
    }
    private fun readLongBigEndian(input: ExtractorInput): Long {
        val b = ByteArray(8); input.readFully(b, 0, 8)
        var v = 0L
        // Each byte is shifted into place from the top: byte 0 by 56 bits, byte 7 by 0.
        for (i in 0 until 8) v = v or ((b[i].toLong() and 0xFF) shl (8 * (7 - i)))
        return v
    }
    private fun readShortBigEndian(input: ExtractorInput): Short {
        val b = ByteArray(2); input.readFully(b, 0, 2)
        // Two bytes, most significant first; values above 32767 come out negative after toShort.
        return (((b[0].toInt() and 0xFF) shl 8) or (b[1].toInt() and 0xFF)).toShort()
    }

    /**
     * 24-bit takes 3 bytes, 32-bit integer and float take 4, and 16-bit or any other value takes
     * 2.
     */
    private fun bytesPerSampleForEncoding(encoding: Int): Int = when (encoding) {
        C.ENCODING_PCM_24BIT -> 3
        C.ENCODING_PCM_32BIT, C.ENCODING_PCM_FLOAT -> 4
        else -> 2
    }
}
