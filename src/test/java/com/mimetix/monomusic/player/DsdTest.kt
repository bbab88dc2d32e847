/*
 * Plays generated DSD files through the app's view intent, one DSF and one DFF at each of two DSD
 * rates, and checks the PCM track each one decodes to. The companion builds the files: tone makes
 * a one-bit sigma-delta stream of a 1 kHz sine, and dsf and dff wrap it in the two container
 * layouts with the same content in both channels. The loop sets the DSD bit depth before each file
 * is opened, so every case checks a different depth, and it tracks the visualizer so that a silent
 * decode fails.
 */
package com.mimetix.monomusic.player

import android.content.Intent
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Player
import com.mimetix.monomusic.PlayerHarness
import com.mimetix.monomusic.PlayerTest
import com.mimetix.monomusic.stubs.HiResAudioOutput
import com.mimetix.monomusic.stubs.PacedAudioTrack
import com.mimetix.monomusic.utils.SettingsManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** DSD files opened in the app play as PCM at the bit depth chosen in the settings. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class DsdTest : PlayerTest() {
    @Test
    fun dsfAndDffPlayAtTheChosenBitDepth() {
        val dir = Files.createTempDirectory("dsd").toFile()
        HiResAudioOutput.install()
        val h = PlayerHarness(dir).also { harness = it }
        // Each case gives the file, the bit depth to choose, and the PCM encoding the decoded
        // track must report.
        val cases = listOf(
            Triple(dsf(File(dir, "a.dsf"), DSD64), PcmBitDepth.PCM_16BIT, C.ENCODING_PCM_16BIT),
            Triple(dff(File(dir, "b.dff"), DSD64), PcmBitDepth.PCM_24BIT, C.ENCODING_PCM_24BIT),
            Triple(dsf(File(dir, "c.dsf"), DSD1024), PcmBitDepth.PCM_32BIT_FLOAT, C.ENCODING_PCM_FLOAT),
            Triple(dff(File(dir, "d.dff"), DSD1024), PcmBitDepth.PCM_32BIT, C.ENCODING_PCM_32BIT),
        )
        for ((file, depth, encoding) in cases) {
            SettingsManager.setDsdOutputBitDepth(depth)
            // newIntent hands the file to the activity that is already running, as opening it from
            // another app would.
            h.activityController.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
            // Highest visualizer bar seen while playing; a silent or broken decode leaves it near
            // zero.
            var loudest = 0f
            h.waitUntil("${file.name} played to the end", 20_000) {
                if (h.player.isPlaying) loudest = maxOf(loudest, h.playerVm.visualizerFrequences.value.max())
                // The item's uri is checked as well, so an ENDED state left from the previous file
                // does not count.
                h.player.currentMediaItem?.localConfiguration?.uri == Uri.fromFile(file) && h.player.playbackState == Player.STATE_ENDED
            }
            val format = h.player.currentTracks.groups.single().getTrackFormat(0)
            // Both rates must come out at 352,800 Hz in stereo, which is DSD64 divided by 8 and
            // DSD1024 divided by 128.
            assertEquals(file.name, listOf(352_800, 2, encoding), listOf(format.sampleRate, format.channelCount, format.pcmEncoding))
            assert(loudest > 0.3f) { "${file.name}: bars stayed at $loudest" }
            assertEquals(null, h.player.playerError)
        }
    }

    private companion object {
        /**
         * 64 × 44,100, in bits per second per channel.
         */
        const val DSD64 = 2_822_400
        /**
         * 1024 × 44,100, in bits per second per channel.
         */
        const val DSD1024 = 45_158_400
        /**
         * Bytes per channel in each block of DSF data, also written into the fmt chunk as the
         * block size.
         */
        const val BLOCK = 4096

        /** A 1 kHz tone through a first-order sigma-delta modulator: [bytesPerChannel] bytes, first bit in the MSB. */
        fun tone(rate: Int, bytesPerChannel: Int): ByteArray {
            val out = ByteArray(bytesPerChannel)
            // integ is the integrator, and y is the last output bit taken as +1 or -1.
            var integ = 0.0
            var y = 1.0
            for (i in 0 until bytesPerChannel * 8) {
                // Adds the half-amplitude sine minus the last output, so the running average of
                // the output bits follows the sine.
                integ += 0.5 * sin(2 * PI * 1000 * i / rate) - y
                y = if (integ >= 0) 1.0 else -1.0
                // Bit i goes into byte i / 8, counting from the top bit: i = 9 sets 0x40 in byte
                // 1.
                if (y > 0) out[i / 8] = (out[i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
            }
            return out
        }

        /**
         * Integer.reverse flips all 32 bits, which moves the byte's bits to the top 8 in reverse
         * order, and ushr 24 brings them back down: 0x01 becomes 0x80.
         */
        fun reversed(b: Byte) = (Integer.reverse(b.toInt() and 0xff) ushr 24).toByte()

        /** Sony DSF: little-endian chunks, stereo, per-channel blocks of 4096 bytes, LSB first. */
        fun dsf(file: File, rate: Int): File {
            // A quarter second rounded up to whole blocks: for DSD64, 352,800 × 0.25 / 4096 gives
            // 21.5, so 22 blocks of 4096 bytes.
            val blocks = (rate / 8 * 0.25 / BLOCK).toInt() + 1
            // Each byte is bit-reversed, because tone writes the first bit in the MSB and this
            // layout wants it in the LSB.
            val ch = tone(rate, blocks * BLOCK).map(::reversed).toByteArray()
            val data = ByteArray(2 * ch.size)
            // Block b of channel c lands at (2b + c) × 4096, and both channels get the same block.
            for (b in 0 until blocks) for (c in 0..1) System.arraycopy(ch, b * BLOCK, data, (2 * b + c) * BLOCK, BLOCK)
            // 92 bytes in all: 28 for the DSD chunk, 52 for the fmt chunk and 12 for the data
            // chunk header.
            val head = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("DSD ".toByteArray()); putLong(28); putLong(92L + data.size); putLong(0)
                put("fmt ".toByteArray()); putLong(52); putInt(1); putInt(0); putInt(2); putInt(2); putInt(rate); putInt(1)
                // The sample count per channel is the number of bits, that is bytes times 8.
                putLong(ch.size * 8L); putInt(BLOCK); putInt(0)
                // The data chunk size includes the chunk's own 12-byte header.
                put("data".toByteArray()); putLong(12L + data.size)
            }
            file.writeBytes(head.array() + data)
            return file
        }

        /** Philips DSDIFF: big-endian FRM8 with FVER, PROP/SND (FS, CHNL) and byte-interleaved DSD data, MSB first. */
        fun dff(file: File, rate: Int): File {
            // A quarter second per channel, with no rounding to blocks.
            val ch = tone(rate, (rate / 8 * 0.25).toInt())
            // Byte-interleaved: indices 2k and 2k + 1 both take byte k, one for each channel.
            val data = ByteArray(2 * ch.size) { ch[it / 2] }
            // 98 bytes: 16 for the FRM8 header and form type, 16 for FVER, 12 for the PROP header
            // plus 4 for SND, 16 for FS, 22 for CHNL and 12 for the DSD chunk header.
            val head = ByteBuffer.allocate(4 + 8 + 4 + 16 + 12 + 4 + 16 + 22 + 12).order(ByteOrder.BIG_ENDIAN).apply {
                // The form size counts everything after its own size field: form type 4, FVER 16,
                // PROP 54 (12 of header and 42 of body), the DSD header 12, and the data.
                put("FRM8".toByteArray()); putLong(4L + 16 + 54 + 12 + data.size); put("DSD ".toByteArray())
                put("FVER".toByteArray()); putLong(4); putInt(0x01050000)
                // The PROP body of 42 bytes is 4 for SND, 16 for FS and 22 for CHNL.
                put("PROP".toByteArray()); putLong(42); put("SND ".toByteArray())
                put("FS  ".toByteArray()); putLong(4); putInt(rate)
                // A channel count of two, followed by a four-character id for each channel.
                put("CHNL".toByteArray()); putLong(10); putShort(2); put("SLFTSRGT".toByteArray())
                put("DSD ".toByteArray()); putLong(data.size.toLong())
            }
            file.writeBytes(head.array() + data)
            return file
        }
    }
}
