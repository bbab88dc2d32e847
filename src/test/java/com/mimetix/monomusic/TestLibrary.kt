package com.mimetix.monomusic

import com.mimetix.monomusic.data.db.AppDatabase
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Audio files and database state for tests that run the app's library code. */
object TestLibrary {
    /** Copies a fixture from src/test/resources/audio into [dir]. */
    fun fixture(name: String, dir: File, as_: String = name): File =
        File(dir, as_).also { target -> target.parentFile.mkdirs(); javaClass.getResourceAsStream("/audio/$name")!!.use { target.outputStream().use(it::copyTo) } }

    /** Writes a 16-bit mono 44.1 kHz sine WAV of [seconds]. */
    fun wav(file: File, seconds: Double): File {
        val frames = (seconds * 44100).toInt()
        val pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(frames) { pcm.putShort((8000 * sin(2 * PI * 440 * it / 44100)).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + frames * 2); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(1); putInt(44100); putInt(88200); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(frames * 2)
        }
        file.parentFile.mkdirs()
        DataOutputStream(file.outputStream()).use { it.write(header.array()); it.write(pcm.array()) }
        return file
    }

    /** Closes and forgets the app's database singleton, whose file Robolectric removes after each test. */
    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
}
