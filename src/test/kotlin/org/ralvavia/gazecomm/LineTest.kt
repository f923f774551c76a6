package org.ralvavia.gazecomm

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.core.LineMessagingClient
import org.ralvavia.gazecomm.gazecommapp.R
import org.ralvavia.gazecomm.ui.CalibrationActivity
import org.ralvavia.gazecomm.ui.CastActivity
import org.ralvavia.gazecomm.ui.CommActivity
import org.ralvavia.gazecomm.ui.EmergencySettingsActivity
import org.ralvavia.gazecomm.ui.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.line.LineApiStandIn

/** Jobs 10 (send by LINE) and 11 (settings), against the broadcast stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LineTest {
    private val app get() = RuntimeEnvironment.getApplication() as GazeCommApplication
    /**
     * Read at construction, before the next line replaces it, so teardown can put it back.
     */
    private val oldBase = LineMessagingClient.apiBaseUrl
    /**
     * Port 0 lets the server pick a free port. JUnit builds a new instance per test, so each test
     * gets its own server.
     */
    private val api = LineApiStandIn("tok").also { it.start(); LineMessagingClient.apiBaseUrl = it.baseUrl }

    @After
    fun tearDown() {
        LineMessagingClient.apiBaseUrl = oldBase
        api.stop()
    }

    private fun click(a: Activity, id: Int) = a.findViewById<TextView>(id).performClick()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    /**
     * Registers a package under LINE's name, so the app treats LINE as installed.
     */
    private fun installLine() = shadowOf(app.packageManager)
        .installPackage(PackageInfo().apply { packageName = "jp.naver.line.android" })

    /** The answer comes from a worker thread through runOnUiThread. */
    private fun answer(v: TextView): String {
        // The text right after the tap is the waiting state. Up to 100 rounds of 50 ms, idling the
        // main looper each time, wait for it to change.
        val busy = v.text
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (v.text != busy) break
            Thread.sleep(50)
        }
        return v.text.toString()
    }

    private fun tapLineSend(comm: CommActivity): TextView {
        comm.pick("メニュー")
        comm.pick("LINE送信")
        return comm.findViewById(R.id.comm_status_text)
    }

    private fun assertShared(a: Activity, expected: String) {
        val share = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("jp.naver.line.android", share.`package`)
        assertEquals(expected, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun lineSendPostsPrefixAndMessage() {
        // Enabled, prefix 母: and the token the server expects; the prefix is joined to the message
        // with nothing between.
        app.dataStore.saveLineSettings(true, "母:", "tok")
        app.insertText("あい")
        val comm = Robolectric.buildActivity(CommActivity::class.java).setup().get()
        assertEquals("LINEに送信しました", answer(tapLineSend(comm)))
        assertEquals(listOf("母:あい"), api.accepted)
    }

    @Test
    fun lineSendDisabledWrongTokenAndNoToken() {
        app.insertText("あ")
        val comm = Robolectric.buildActivity(CommActivity::class.java).setup().get()
        // Settings changed after comm is built still take effect on the next tap. With LINE
        // disabled the app warns at once and sends no request.
        app.dataStore.saveLineSettings(false, "", "tok")
        assertTrue(tapLineSend(comm).text.startsWith("⚠ LINE連携が無効です"))
        app.dataStore.saveLineSettings(true, "", "bad")
        // A token the server does not know gets its 401.
        assertTrue(answer(tapLineSend(comm)).startsWith("LINE送信に失敗しました(HTTP 401)"))
        app.dataStore.saveLineSettings(true, "", "")
        // With no token and no LINE app, the app only warns.
        assertEquals("⚠ LINEアプリがインストールされていません", tapLineSend(comm).text)
        installLine()
        assertEquals("LINEアプリで送信先を選んで送信してください", tapLineSend(comm).text)
        // With LINE installed, the app shares the bare message because the prefix is empty, and
        // the server receives nothing.
        assertShared(comm, "あ")
        assertTrue(api.accepted.isEmpty())
    }

    @Test
    fun settingsSavedAreShownOnTheNextOpen() {
        val comm = Robolectric.buildActivity(CommActivity::class.java).setup().get()
        click(comm, R.id.comm_settings_button)
        val s = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(comm).nextStartedActivity)
            .setup().get()
        s.findViewById<CheckBox>(R.id.settings_line_enabled_checkbox).isChecked = true
        // The spaces around the prefix and the token are trimmed on save.
        s.findViewById<EditText>(R.id.settings_line_prefix_input).setText(" 母: ")
        s.findViewById<EditText>(R.id.settings_line_token_input).setText("tok ")
        click(s, R.id.settings_save_button)
        assertTrue(s.isFinishing)
        // Back leaves the saved values alone.
        val back = settings()
        back.findViewById<EditText>(R.id.settings_line_prefix_input).setText("x")
        click(back, R.id.settings_back_button)
        val again = settings()
        // A fresh screen shows the values saved by the first one.
        assertTrue(again.findViewById<CheckBox>(R.id.settings_line_enabled_checkbox).isChecked)
        assertEquals("母:", text(again, R.id.settings_line_prefix_input))
        assertEquals("tok", text(again, R.id.settings_line_token_input))
    }

    @Test
    fun settingsShowTokenAndTestSendWithUnsavedFields() {
        val s = settings()
        val token = s.findViewById<EditText>(R.id.settings_line_token_input)
        // The checkbox toggles the token field between plain text and password input.
        click(s, R.id.settings_line_show_token_checkbox)
        assertEquals(InputType.TYPE_CLASS_TEXT, token.inputType)
        click(s, R.id.settings_line_show_token_checkbox)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, token.inputType)
        s.findViewById<EditText>(R.id.settings_line_prefix_input).setText("母:")
        token.setText("tok")
        // The test send uses the fields as typed without saving them. The server gets the prefix
        // plus the test text, and the stored token stays empty.
        click(s, R.id.settings_line_test_button)
        assertEquals("LINEに送信しました", answer(s.findViewById(R.id.settings_line_status_text)))
        assertEquals(listOf("母:【テスト送信】意思伝達アプリからのLINE連携確認です"), api.accepted)
        assertEquals("", app.dataStore.getLineSettings().channelAccessToken)
    }

    @Test
    fun settingsWithoutTokenWarnsOrSharesThroughLine() {
        val s = settings()
        // With no token and no LINE app, the status warns on open, and the test button says LINE
        // is not installed.
        assertTrue(text(s, R.id.settings_line_status_text).startsWith("⚠ この端末にLINEアプリが見つかりません"))
        click(s, R.id.settings_line_test_button)
        assertEquals("⚠ LINEアプリがインストールされていません", text(s, R.id.settings_line_status_text))
        installLine()
        val s2 = settings()
        // Once LINE is installed, a fresh screen shows no warning, and the test send shares the
        // prefixed test text instead of posting it.
        assertEquals("", text(s2, R.id.settings_line_status_text))
        s2.findViewById<EditText>(R.id.settings_line_prefix_input).setText("母:")
        click(s2, R.id.settings_line_test_button)
        assertShared(s2, "母:【テスト送信】意思伝達アプリからのLINE連携確認です")
    }

    @Test
    fun settingsButtonsOpenEmergencyCastAndCalibration() {
        val s = settings()
        // Each button starts its own screen, and nextStartedActivity takes them one per click, in
        // order.
        for ((id, cls) in listOf(R.id.settings_open_emergency_button to EmergencySettingsActivity::class.java,
                R.id.settings_open_cast_button to CastActivity::class.java,
                R.id.settings_recalibrate_button to CalibrationActivity::class.java)) {
            click(s, id)
            assertEquals(cls.name, shadowOf(s).nextStartedActivity.component!!.className)
        }
    }
}
