package com.mimetix.monomusic

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Starts the real servers the remote-source tests talk to, on loopback only. */
object LoopbackServers {
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Waits until something listens on [port], or fails after about 20 s. */
    fun awaitPort(port: Int, process: Process) {
        repeat(200) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            check(process.isAlive) { process.inputStream.bufferedReader().readText() }
            Thread.sleep(100)
        }
        error("nothing listens on $port")
    }

    /** `rclone serve webdav` over [dir] with user / password; returns the process and its base URL. */
    fun webDav(dir: File, user: String, pass: String): Pair<Process, String> {
        val port = freePort()
        val process = ProcessBuilder(
            "rclone", "serve", "webdav", dir.absolutePath, "--addr", "127.0.0.1:$port", "--user", user, "--pass", pass
        ).redirectErrorStream(true).start()
        awaitPort(port, process)
        return process to "http://127.0.0.1:$port/"
    }
}
