/*
 * Drives the app's update flow end to end against an in-process HttpServer that serves a JSON
 * offer and a random 256 KiB APK. The offer's download link points back at the same server, so the
 * app only ever talks to loopback. The setup rule stores the update URL before the compose rule
 * starts MainActivity, which is what lets the offer appear at launch. One test follows the offer
 * through the download to the installer intent. The other puts the offer off, then uses the
 * settings screen's manual check twice: once against an offer that is not newer and once against a
 * port with no server.
 */
package com.mimetix.monomusic

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mimetix.monomusic.AppUi.Companion.pass
import com.mimetix.monomusic.AppUi.Companion.shows
import com.mimetix.monomusic.AppUi.Companion.waitFor
import com.mimetix.monomusic.AppUi.Companion.waitText
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** App update against a static server on loopback: the offer at start, the download and the installer hand-off, the manual check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class UpdateTest {
    /**
     * Seeded, so every run serves the same 262,144 bytes that the cached file is later compared
     * with byte for byte.
     */
    private val apk = Random(7).nextBytes(256 * 1024)
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile; setting
     * it to 1 makes the next offer not newer.
     */
    @Volatile private var offeredVersion = 2
    /**
     * Port 0 lets the OS choose a free loopback port, and start() runs at construction, so the
     * port is known when the setup rule builds the URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/update.json") { ex ->
            val port = address.port
            val body = """{"versionCode":$offeredVersion,"versionName":"2.0","updateContent":"新的歌词视图",
                "downloadUrl":"http://127.0.0.1:$port/app.apk","forceUpdate":false}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        // Sent in slices with pauses, so the download reports progress on the way.
        createContext("/app.apk") { ex ->
            ex.sendResponseHeaders(200, apk.size.toLong())
            // 256 KiB in 32 KiB slices is 8 writes with 150 ms after each, about 1.2 s in all,
            // long enough for a percentage to be on screen.
            ex.responseBody.use { out -> apk.toList().chunked(32 * 1024).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(150) } }
        }
        start()
    }
    private val setup = AppUi(prepare = { setUpdateUrl(app, "http://127.0.0.1:${server.address.port}/update.json") })
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The chain puts setup outside the compose rule, so its preparation runs before the activity
     * launches and the start-up check reads the loopback URL.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    @After
    fun stopServer() = server.stop(0)

    /**
     * commit() writes synchronously, so the URL is stored before anything reads it.
     */
    private fun setUpdateUrl(context: Context, url: String) =
        context.getSharedPreferences("monomusic_settings", Context.MODE_PRIVATE).edit().putString("update_url", url).commit()

    @Test
    fun newerVersionIsOfferedDownloadedWithProgressAndHandedToTheInstaller() {
        compose.waitText("发现新版本 2.0")
        compose.waitText("新的歌词视图")
        compose.onNodeWithText("立即更新").performClick()
        compose.waitText("%", substring = true)
        compose.waitText("后台下载")

        var started: Intent? = null
        // nextStartedActivity returns and removes the next started intent, so the intent is kept
        // inside the poll rather than fetched a second time.
        waitFor(what = "installer intent") { shadowOf(setup.app).nextStartedActivity?.also { started = it } != null }
        val intent = started!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        val file = File(setup.app.cacheDir, "update.apk")
        // The cached file must equal the served bytes exactly, which catches a truncated or
        // reordered download.
        assertArrayEquals(apk, file.readBytes())
        assertEquals("update.apk", intent.data?.lastPathSegment)
        pass(500)
        assertEquals(false, compose.shows("发现新版本 2.0"))
    }

    @Test
    fun manualCheckSaysWhenThereIsNothingNewerOrNoServer() {
        // The offer made at start can be put off.
        compose.waitText("发现新版本 2.0")
        compose.onNodeWithText("稍后").performClick()
        pass(300)
        assertEquals(false, compose.shows("发现新版本 2.0"))
        offeredVersion = 1
        compose.onNode(hasText("设置") and isSelectable()).performClick()
        pass(400)
        compose.waitText("远程音源")
        // Scrolls the first scrollable list until the check button is composed, since performClick
        // needs the node to exist.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("检查更新"))
        compose.onNodeWithText("检查更新").performClick()
        waitFor(what = "no-update toast") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        assertEquals(false, compose.shows("发现新版本", substring = true))

        // Points the check at a fresh loopback port where no server answers, so the request fails
        // to connect.
        setUpdateUrl(setup.app, "http://127.0.0.1:${LoopbackServers.freePort()}/update.json")
        compose.onNodeWithText("检查更新").performClick()
        waitFor(what = "no-server toast") { ShadowToast.getTextOfLatestToast() == "无法连接到更新服务器，请检查网络" }
    }
}
