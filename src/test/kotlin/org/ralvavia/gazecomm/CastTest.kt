package org.ralvavia.gazecomm

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.ralvavia.gazecomm.core.CastServer
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.gazecommapp.R
import org.ralvavia.gazecomm.ui.CastActivity
import org.ralvavia.gazecomm.ui.CommActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 14: the TV page served by CastServer, started from CastActivity or with the app. */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val app get() = RuntimeEnvironment.getApplication() as GazeCommApplication
    private val port = ServerSocket(0).use { it.localPort }

    @After
    fun stopServer() {
        CastServer.stop()
        CastServer.updateText("")
    }

    private fun get(path: String): String =
        (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).run {
            connectTimeout = 3000; readTimeout = 3000
            try { inputStream.bufferedReader().readText() } finally { disconnect() }
        }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun toggle(a: Activity) = a.findViewById<Button>(R.id.cast_toggle_button).performClick()

    @Test
    fun castScreenServesTypedTextUntilStopped() {
        app.dataStore.saveCastSettings(false, port)
        val commCtl = Robolectric.buildActivity(CommActivity::class.java).setup()
        val comm = commCtl.get()
        comm.pick("あ行"); comm.pick("あ") // typed before the server runs
        comm.pick("メニュー"); comm.pick("TV連携")
        val next = shadowOf(comm).nextStartedActivity
        assertEquals(CastActivity::class.java.name, next.component!!.className)
        commCtl.pause()
        val cast = Robolectric.buildActivity(CastActivity::class.java, next).setup().get()
        toggle(cast)
        assertEquals("http://${CastServer.getLocalIpAddress()}:$port/", text(cast, R.id.cast_url_text))
        assertEquals("停止する", text(cast, R.id.cast_toggle_button))
        assertTrue(get("/").contains("<div id=\"t\">あ</div>"))

        cast.findViewById<Button>(R.id.cast_back_button).performClick()
        commCtl.resume()
        comm.pick("あ行"); comm.pick("い")
        assertTrue(get("/text").contains("い"))
        assertTrue(get("/").contains("い"))

        // A new cast screen reads the running server and stops it.
        val again = Robolectric.buildActivity(CastActivity::class.java).setup().get()
        assertEquals("停止する", text(again, R.id.cast_toggle_button))
        toggle(again)
        assertEquals("開始する", text(again, R.id.cast_toggle_button))
        assertEquals("", text(again, R.id.cast_url_text))
        assertThrows(IOException::class.java) { get("/") }
    }

    @Test
    fun autoStartServesTextKeptWhileStoppedEscaped() {
        CastServer.updateText("<b>\"A&B'</b>")
        app.dataStore.saveCastSettings(true, port)
        app.onCreate()
        assertTrue(CastServer.isRunning)
        assertTrue(get("/").contains("<div id=\"t\">&lt;b&gt;&quot;A&amp;B&#39;&lt;/b&gt;</div>"))
        assertEquals("<b>\"A&B'</b>", get("/text"))
    }

    @Test
    fun aTakenPortShowsTheStartError() {
        ServerSocket(0).use { taken ->
            app.dataStore.saveCastSettings(false, taken.localPort)
            val cast = Robolectric.buildActivity(CastActivity::class.java).setup().get()
            toggle(cast)
            val status = text(cast, R.id.cast_status_text)
            assertTrue(status.startsWith("⚠ 配信を開始できませんでした(ポート ${taken.localPort})"))
            assertFalse(CastServer.isRunning)
            assertEquals("開始する", text(cast, R.id.cast_toggle_button))
        }
    }
}
