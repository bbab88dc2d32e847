package com.mimetix.monomusic

import android.os.Looper
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** Debian's supysonic (0.7.2, Subsonic API 1.10.2) on loopback, and small helpers the remote-source tests share. */
object RemoteServers {
    /** Writes a small red PNG (a cover image) to [file]. */
    fun png(file: File): File {
        file.parentFile.mkdirs()
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 8) for (y in 0 until 8) setRGB(x, y, 0xC80000) }
        ImageIO.write(image, "png", file)
        return file
    }

    /**
     * Configures supysonic in a temp dir (its supysonic.conf is read from the working directory), adds
     * [user] / [pass] and [music] as a scanned folder, then runs `supysonic-server` with waitress on
     * 127.0.0.1. Returns the server process and its base URL.
     */
    fun supysonic(music: File, user: String, pass: String): Pair<Process, String> {
        val home = Files.createTempDirectory("supysonic").toFile()
        File(home, "supysonic.conf").writeText(
            "[base]\ndatabase_uri = sqlite:///${home.absolutePath}/db.sqlite\n" +
                "[webapp]\ncache_dir = ${home.absolutePath}/cache\nmount_webui = off\n" +
                "[daemon]\nsocket = ${home.absolutePath}/sock\nrun_watcher = no\n"
        )
        fun run(vararg command: String) {
            val process = ProcessBuilder(*command).directory(home).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { output }
        }
        run("supysonic-cli", "user", "add", user, "-p", pass)
        run("supysonic-cli", "folder", "add", "music", music.absolutePath)
        run("supysonic-cli", "folder", "scan", "music")
        val port = LoopbackServers.freePort()
        val server = ProcessBuilder("supysonic-server", "-S", "waitress", "-h", "127.0.0.1", "-p", "$port")
            .directory(home).redirectErrorStream(true).redirectOutput(File(home, "server.log")).start()
        LoopbackServers.awaitPort(port, server)
        return server to "http://127.0.0.1:$port/"
    }

    /** Calls a Subsonic endpoint as [user] with a plain password; returns the JSON text. */
    fun api(url: String, user: String, pass: String, endpoint: String, vararg params: Pair<String, String>): String {
        val query = (listOf("u" to user, "p" to pass, "v" to "1.10.2", "c" to "test", "f" to "json") + params)
            .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        return URL("${url}rest/$endpoint.view?$query").readText()
    }

    /** Idles the paused main looper until [done] holds, or fails after [seconds]. */
    fun await(seconds: Int = 30, message: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $message" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
