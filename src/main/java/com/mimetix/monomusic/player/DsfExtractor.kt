/*
 * Lets Media3 play DSF files by converting their DSD audio to PCM while reading. sniff checks the
 * magic bytes. The first read call parses the header chunks, then sets up the converter, the
 * output encoding, the buffers sized from the header fields and a linear SeekMap. After that, each
 * read consumes one full block holding all channels. It converts each channel's DSD bytes to float
 * samples through Dsd2PcmConverter, interleaves them into little-endian PCM and emits them as one
 * sample timed from the block's file offset. init must run before read, because the format, seek
 * map and samples all go to the outputs it stores, and seek resets the converter's state.
 */
package com.mimetix.monomusic.player

import android.content.Context
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import androidx.media3.extractor.TrackOutput
import com.mimetix.monomusic.utils.SettingsManager
import kotlin.math.roundToInt

/**
 * Custom Extractor that decodes DSF file data to PCM on the fly.
 */
@OptIn(UnstableApi::class)
class DsfExtractor(context: Context) : Extractor {

    /**
     * Used only when the AUTO bit-depth setting asks PcmEncodingSelector for an encoding.
     */
    private val appContext = context.applicationContext
    /**
     * Ensures the track format is sent exactly once, on the first read after setup.
     */
    private var hasOutputFormat = false
    
    // DSF Header info
    private var channelCount = 0
    private var sampleRate = 0
    /**
     * Default only; parseHeader overwrites it with the fmt chunk value before any buffer is sized.
     */
    private var blockSizePerChannel = 4096
    private var totalSampleCount = 0L
    /**
     * -1 means the header has not been parsed yet, and read uses this as its one-time setup
     * trigger.
     */
    private var dataStartPosition = -1L
    /**
     * Exclusive absolute end of the data payload; a read starting at or past it ends the input.
     */
    private var dataEndPosition = -1L
    
    // Converter components
    private var converter: Dsd2PcmConverter? = null
    /**
     * Divides the per-channel block byte count to give the number of PCM samples per block.
     */
    private var decimation = 1
    private var outputSampleRate = 0
    
    // Buffers
    private var dsdBuffer: ByteArray? = null
    /**
     * One buffer per channel, each holding pcmSamplesPerBlock floats for the current block.
     */
    private var pcmFloatBuffers: Array<FloatArray>? = null
    /**
     * Interleaved output bytes in whichever encoding was chosen, not only 16-bit, sized
     * pcmSamplesPerBlock × channels × bytesPerSample.
     */
    private var pcmShortBuffer: ParsableByteArray? = null
    private var pcmSamplesPerBlock = 0
    
    // Seek support
    private var durationUs: Long = C.TIME_UNSET
    /**
     * Overwritten by seek and recomputed by every read from the file position.
     */
    private var currentPositionUs = 0L
    
    // Output configuration
    private var targetPcmEncoding = C.ENCODING_PCM_16BIT
    /**
     * Must stay in step with targetPcmEncoding, because both the output buffer size and the
     * interleave loop depend on it.
     */
    private var bytesPerSample = 2
    
    // Stored output references per Media3 Extractor API
    private var extractorOutput: ExtractorOutput? = null
    private var trackOutput: TrackOutput? = null

    /**
     * Peeking leaves the read position unchanged; a stream shorter than four bytes or any other
     * exception reports false.
     */
    override fun sniff(input: ExtractorInput): Boolean {
        return try {
            val header = ByteArray(4)
            input.peekFully(header, 0, 4)
            header[0] == 'D'.code.toByte() &&
            header[1] == 'S'.code.toByte() &&
            header[2] == 'D'.code.toByte() &&
            header[3] == ' '.code.toByte()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Declares a single audio track with id 0 and ends track declaration at once.
     */
    override fun init(output: ExtractorOutput) {
        this.extractorOutput = output
        val trackOutput = output.track(0, C.TRACK_TYPE_AUDIO)
        this.trackOutput = trackOutput
        output.endTracks()
    }

    /**
     * Returns CONTINUE after each emitted block and END_OF_INPUT on header failure, at the data
     * end, or at a trailing partial block.
     */
    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        if (dataStartPosition == -1L) {
            if (!parseHeader(input)) {
                Log.e(TAG, "Failed to parse DSF header")
                return Extractor.RESULT_END_OF_INPUT
            }
            
            // Chooses the decimation and the PCM output rate from the DSD sample rate.
            val (dec, outRate) = Dsd2PcmConverter.calculateDecimation(sampleRate)
            this.decimation = dec
            this.outputSampleRate = outRate
            
            this.converter = Dsd2PcmConverter(channelCount)
            
            // Determine PCM encoding based on user setting and device capabilities
            val settingsBitDepth = SettingsManager.dsdOutputBitDepth.value
            targetPcmEncoding = when (settingsBitDepth) {
                PcmBitDepth.PCM_16BIT -> C.ENCODING_PCM_16BIT
                PcmBitDepth.PCM_24BIT -> C.ENCODING_PCM_24BIT
                PcmBitDepth.PCM_32BIT -> C.ENCODING_PCM_32BIT
                PcmBitDepth.PCM_32BIT_FLOAT -> C.ENCODING_PCM_FLOAT
                PcmBitDepth.AUTO -> PcmEncodingSelector.selectBestEncoding(appContext, outputSampleRate, channelCount)
            }
            // Fixes the bytes per sample that the output buffer and the interleave loop rely on.
            bytesPerSample = bytesPerSampleForEncoding(targetPcmEncoding)
            
            // Ceiling division, so a block that does not divide evenly still gets room; for
            // example, 4096 bytes with decimation 3 gives 1366 samples.
            pcmSamplesPerBlock = (blockSizePerChannel + decimation - 1) / decimation
            dsdBuffer = ByteArray(blockSizePerChannel * channelCount)
            pcmFloatBuffers = Array(channelCount) { FloatArray(pcmSamplesPerBlock) }
            pcmShortBuffer = ParsableByteArray(pcmSamplesPerBlock * channelCount * bytesPerSample)
            
            // DSD carries one bit per sample per channel, so 2,822,400 Hz stereo gives 5,644,800 /
            // 8 = 705,600 bytes per second.
            val bytesPerSecond = (sampleRate.toLong() * channelCount) / 8
            val totalBytesPerBlock = blockSizePerChannel.toLong() * channelCount
            
            // Set SeekMap so ExoPlayer knows how to seek
            // We use a simple linear seek map because DSD blocks are fixed size per channel
            val seekMap = object : SeekMap {
                override fun isSeekable(): Boolean = true
                
                override fun getDurationUs(): Long {
                    // Uses the per-channel sample count from the fmt chunk divided by the DSD
                    // rate.
                    return if (sampleRate > 0) (totalSampleCount * 1_000_000L) / sampleRate else 0L
                }
                
                override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints {
                    // Guards the later divisions; with no byte rate, any seek returns to the start
                    // of the data.
                    if (bytesPerSecond <= 0) {
                        return SeekMap.SeekPoints(SeekPoint(0L, dataStartPosition))
                    }
                    
                    // Target byte offset relative to data start
                    val targetBytesOffset = (timeUs * bytesPerSecond) / 1_000_000L
                    // Align to block size boundary
                    val alignedBytesOffset = (targetBytesOffset / totalBytesPerBlock) * totalBytesPerBlock
                    
                    // Target absolute position
                    val absolutePosition = (dataStartPosition + alignedBytesOffset).coerceAtMost(dataEndPosition - totalBytesPerBlock).coerceAtLeast(dataStartPosition)
                    
                    // Target time in microseconds based on aligned bytes
                    val alignedTimeUs = (alignedBytesOffset * 8_000_000L) / (sampleRate.toLong() * channelCount)
                    
                    return SeekMap.SeekPoints(SeekPoint(alignedTimeUs, absolutePosition))
                }
            }
            extractorOutput?.seekMap(seekMap)
            
            Log.d(TAG, "Initialized: outRate=$outputSampleRate, decimation=$decimation, blockSize=$blockSizePerChannel, encoding=$targetPcmEncoding")
        }

        // Emit format to trackOutput
        if (!hasOutputFormat) {
            // Built from fields set during setup, so it cannot come earlier in this method.
            val format = Format.Builder()
                .setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setChannelCount(channelCount)
                .setSampleRate(outputSampleRate)
                .setPcmEncoding(targetPcmEncoding)
                .build()
            trackOutput?.format(format)
            hasOutputFormat = true
            Log.d(TAG, "Output Format set: rate=$outputSampleRate, channels=$channelCount, encoding=$targetPcmEncoding")
        }

        // Fall back if we have reached end of input or valid data range
        val currentPos = input.position
        if (dataEndPosition != -1L && currentPos >= dataEndPosition) {
            return Extractor.RESULT_END_OF_INPUT
        }

        // A block stores each channel's bytes one after another, so one read takes
        // blockSizePerChannel bytes for every channel.
        val bytesToRead = blockSizePerChannel * channelCount.toLong()
        val remainingBytes = dataEndPosition - currentPos
        if (remainingBytes <= 0) {
            return Extractor.RESULT_END_OF_INPUT
        }

        // Fewer bytes than a whole block are skipped so that the next call sees the data end.
        val actualRead = if (remainingBytes < bytesToRead) {
            // A trailing partial block is not decoded
            input.skipFully(remainingBytes.toInt()) // Clean up trailing bytes if any
            return Extractor.RESULT_END_OF_INPUT
        } else {
            bytesToRead
        }

        // 1. Read DSD block bytes
        val dsdBuffer = this.dsdBuffer!!
        input.readFully(dsdBuffer, 0, actualRead.toInt())

        // 2. Convert DSD -> PCM Float block
        val pcmFloatBuffers = this.pcmFloatBuffers!!
        val numChannels = channelCount
        val decimation = this.decimation
        val converter = this.converter!!

        // Channel ch's bytes start at ch × blockSizePerChannel within the block just read.
        for (ch in 0 until numChannels) {
            converter.translateBlock(
                channel = ch,
                src = dsdBuffer,
                srcOffset = ch * blockSizePerChannel,
                numBytes = blockSizePerChannel,
                dst = pcmFloatBuffers[ch],
                dstOffset = 0,
                decimation = decimation
            )
        }

        // 3. Interleave PCM Float to Target Byte Buffer
        val pcmShortBuffer = this.pcmShortBuffer!!
        val data = pcmShortBuffer.data
        var pcmOffset = 0
        
        // Sample-major, channel-minor order produces interleaved frames such as L0 R0 L1 R1.
        for (s in 0 until pcmSamplesPerBlock) {
            for (ch in 0 until numChannels) {
                val floatSample = pcmFloatBuffers[ch][s]
                
                // Convert and write sample in Little Endian
                when (targetPcmEncoding) {
                    C.ENCODING_PCM_16BIT -> {
                        // Scale to 16-bit integer
                        val sampleInt = (floatSample * Short.MAX_VALUE)
                            .roundToInt()
                            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        
                        // Little Endian Byte1 (LSB), Byte2 (MSB)
                        data[pcmOffset++] = (sampleInt and 0xFF).toByte()
                        data[pcmOffset++] = (sampleInt shr 8 and 0xFF).toByte()
                    }
                    C.ENCODING_PCM_24BIT -> {
                        // Scale to 24-bit integer
                        val sampleInt = (floatSample * 8_388_607f)
                            .roundToInt()
                            .coerceIn(-8_388_608, 8_388_607)
                        
                        // Little Endian Byte1 (LSB), Byte2, Byte3 (MSB)
                        data[pcmOffset++] = (sampleInt and 0xFF).toByte()
                        data[pcmOffset++] = (sampleInt shr 8 and 0xFF).toByte()
                        data[pcmOffset++] = (sampleInt shr 16 and 0xFF).toByte()
                    }
                    C.ENCODING_PCM_32BIT -> {
                        // Scale to 32-bit integer
                        val sampleInt = (floatSample * 2_147_483_647L.toFloat())
                            .toLong()
                            .coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())
                            .toInt()
                        
                        // Little Endian Byte1 (LSB), Byte2, Byte3, Byte4 (MSB)
                        data[pcmOffset++] = (sampleInt and 0xFF).toByte()
                        data[pcmOffset++] = (sampleInt shr 8 and 0xFF).toByte()
                        data[pcmOffset++] = (sampleInt shr 16 and 0xFF).toByte()
                        data[pcmOffset++] = (sampleInt shr 24 and 0xFF).toByte()
                    }
                    C.ENCODING_PCM_FLOAT -> {
                        // Float32 (IEEE 754) in Little Endian
                        val floatBits = floatSample.toRawBits()
                        data[pcmOffset++] = (floatBits and 0xFF).toByte()
                        data[pcmOffset++] = (floatBits shr 8 and 0xFF).toByte()
                        data[pcmOffset++] = (floatBits shr 16 and 0xFF).toByte()
                        data[pcmOffset++] = (floatBits shr 24 and 0xFF).toByte()
                    }
                }
            }
        }

        // Makes the readable range exactly the pcmOffset bytes just written, starting at position
        // 0.
        pcmShortBuffer.reset(pcmOffset)
        trackOutput?.sampleData(pcmShortBuffer, pcmOffset)

        // Timestamp of the block's first sample, from the file position it was read at
        currentPositionUs = ((currentPos - dataStartPosition) * 8_000_000L) / (sampleRate.toLong() * channelCount)
        // Every block is flagged as a key frame and may start playback, because raw PCM has no
        // frame dependencies.
        trackOutput?.sampleMetadata(currentPositionUs, C.BUFFER_FLAG_KEY_FRAME, pcmOffset, 0, null)

        return Extractor.RESULT_CONTINUE
    }

    /**
     * Clears the converter's carried state so that samples from before the jump do not feed into
     * the new position; the timestamp itself is recomputed by the next read.
     */
    override fun seek(position: Long, timeUs: Long) {
        currentPositionUs = timeUs
        converter?.reset()
    }

    /**
     * Drops only the block buffers; the parsed header fields and the converter stay set.
     */
    override fun release() {
        Log.d(TAG, "release called")
        dsdBuffer = null
        pcmFloatBuffers = null
        pcmShortBuffer = null
    }

    /**
     * Parse DSF headers (DSD chunk, fmt chunk, and data chunk)
     */
    private fun parseHeader(input: ExtractorInput): Boolean {
        try {
            // 1. DSD Chunk
            val dsdId = ByteArray(4)
            input.readFully(dsdId, 0, 4)
            if (String(dsdId) != "DSD ") return false
            
            // The DSD chunk holds a 4-byte id and three 8-byte fields, 28 bytes in all; any extra
            // bytes are skipped.
            val dsdChunkSize = readLongLittleEndian(input)
            val totalFileSize = readLongLittleEndian(input)
            val metadataOffset = readLongLittleEndian(input)
            
            // Skip remaining bytes if dsdChunkSize is larger (e.g. 28 is minimal)
            if (dsdChunkSize > 28) {
                input.skipFully((dsdChunkSize - 28).toInt())
            }
            
            // 2. fmt Chunk
            val fmtId = ByteArray(4)
            input.readFully(fmtId, 0, 4)
            if (String(fmtId) != "fmt ") return false
            
            // The fmt chunk holds a 12-byte header and 40 bytes of fields, which is why 52 is
            // subtracted below.
            val fmtChunkSize = readLongLittleEndian(input)
            val formatVersion = readIntLittleEndian(input)
            val formatID = readIntLittleEndian(input)
            val channelType = readIntLittleEndian(input)
            channelCount = readIntLittleEndian(input)
            sampleRate = readIntLittleEndian(input)
            val bitsPerSample = readIntLittleEndian(input)
            totalSampleCount = readLongLittleEndian(input)
            blockSizePerChannel = readIntLittleEndian(input)
            val reserved = readIntLittleEndian(input)
            
            Log.d(TAG, "Audio: channels=$channelCount, sampleRate=$sampleRate, totalSamples=$totalSampleCount, blockSize=$blockSizePerChannel")
            
            if (sampleRate <= 0 || channelCount <= 0) {
                return false
            }
            
            // Block buffers are sized from these fields; the widest PCM sample takes 4 bytes
            if (blockSizePerChannel <= 0 ||
                blockSizePerChannel.toLong() * channelCount * 4L > Int.MAX_VALUE.toLong()) {
                Log.e(TAG, "Invalid block layout: blockSize=$blockSizePerChannel, channels=$channelCount")
                return false
            }
            
            // Stored only here; the SeekMap computes its own duration from the same fields.
            durationUs = (totalSampleCount * 1_000_000L) / sampleRate
            
            // fmt chunk size from header includes the 12-byte chunk header
            val remainingFmtBytes = fmtChunkSize - 52 // Header(12) + Contents(40) = 52
            if (remainingFmtBytes > 0) {
                Log.d(TAG, "Skipping $remainingFmtBytes bytes in fmt chunk")
                input.skipFully(remainingFmtBytes.toInt())
            } else if (remainingFmtBytes < 0) {
                Log.e(TAG, "Read more bytes than fmt chunk size!")
                return false
            }
            
            // 3. Find data chunk
            val maxSkip = 100 // Safety limit for chunks before data
            var skips = 0
            while (skips < maxSkip) {
                val chunkId = ByteArray(4)
                input.peekFully(chunkId, 0, 4)
                // Consumes the four bytes just peeked, so the 8-byte size read that follows lines
                // up with the chunk.
                input.readFully(chunkId, 0, 4) // Consume
                val idStr = String(chunkId)
                val chunkSize = readLongLittleEndian(input)
                
                Log.d(TAG, "Found chunk: '$idStr', size=$chunkSize at pos ${input.position}")
                
                if (idStr == "data") {
                    // The chunk size includes its own 12-byte header, so only the remaining bytes
                    // are audio.
                    val dataSize = chunkSize - 12
                    if (dataSize <= 0) {
                        Log.e(TAG, "Invalid data chunk size: $chunkSize")
                        return false
                    }
                    dataStartPosition = input.position
                    dataEndPosition = dataStartPosition + dataSize
                    Log.d(TAG, "Found data chunk start at $dataStartPosition, end at $dataEndPosition")
                    break
                }
                
                // Skip other chunks (like id3)
                val skipSize = chunkSize - 12 // We already advanced 12 bytes
                if (skipSize > 0) {
                    Log.d(TAG, "Skipping chunk '$idStr' ($skipSize bytes)")
                    var remaining = skipSize
                    while (remaining > 0) {
                        // skipFully takes an Int, so chunks larger than Int.MAX_VALUE are skipped
                        // in several steps.
                        val step = remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                        input.skipFully(step)
                        remaining -= step
                    }
                }
                skips++
            }
            
            // False when no data chunk appears within 100 chunk headers.
            return dataStartPosition != -1L
        } catch (e: java.io.IOException) {
            // A read error or cut-off input fails the track instead of ending it as empty.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "parseHeader error", e)
            return false
        }
    }

    /**
     * Assembles bytes low-first: 44 AC 00 00 gives 0xAC44 = 44,100.
     */
    private fun readIntLittleEndian(input: ExtractorInput): Int {
        val b = ByteArray(4)
        input.readFully(b, 0, 4)
        return (b[0].toInt() and 0xFF) or
               ((b[1].toInt() and 0xFF) shl 8) or
               ((b[2].toInt() and 0xFF) shl 16) or
               ((b[3].toInt() and 0xFF) shl 24)
    }

    /**
     * Masks each byte before shifting so that sign extension does not corrupt the higher bits.
     */
    private fun readLongLittleEndian(input: ExtractorInput): Long {
        val b = ByteArray(8)
        input.readFully(b, 0, 8)
        var result = 0L
        for (i in 0 until 8) {
            result = result or ((b[i].toLong() and 0xFF) shl (i * 8))
        }
        return result
    }

    /**
     * Any unrecognized encoding falls back to 2 bytes per sample.
     */
    private fun bytesPerSampleForEncoding(encoding: Int): Int {
        return when (encoding) {
            C.ENCODING_PCM_16BIT -> 2
            C.ENCODING_PCM_24BIT -> 3
            C.ENCODING_PCM_32BIT, C.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
    }

    companion object {
        private const val TAG = "DsfExtractor"
    }
}
