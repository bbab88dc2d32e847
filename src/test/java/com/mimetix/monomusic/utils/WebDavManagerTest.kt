/*
 * Runs WebDavManager's connection check against a loopback WebDAV server with one user, expecting
 * success for the right password and an HTTP 401 message otherwise.
 */
package com.mimetix.monomusic.utils

import com.mimetix.monomusic.LoopbackServers
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WebDavManagerTest {
    @Test
    fun connectionTestAcceptsTheRightPasswordOnly() {
        val dir = Files.createTempDirectory("dav").toFile()
        val (server, url) = LoopbackServers.webDav(dir, "alice", "secret")
        try {
            assertTrue(WebDavManager.testConnection(url, "alice", "secret").first)
            // trimEnd drops the trailing slash, so a URL without it is checked too.
            val (ok, message) = WebDavManager.testConnection(url.trimEnd('/'), "alice", "wrong")
            assertFalse(ok)
            assertEquals("连接失败: HTTP 401", message)
        } finally {
            server.destroy()
        }
    }
}
