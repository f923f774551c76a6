package org.ralvavia.gazecomm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ralvavia.gazecomm.core.EmergencySettings
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.gazecommapp.R
import org.ralvavia.gazecomm.ui.CommActivity
import org.ralvavia.gazecomm.ui.EmergencyConfirmActivity
import org.ralvavia.gazecomm.ui.EmergencySettingsActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/** Jobs 12 and 13: emergency contact settings, and the call with its alarm. */
@RunWith(RobolectricTestRunner::class)
class EmergencyTest {
    private val app get() = RuntimeEnvironment.getApplication() as GazeCommApplication
    private val players = mutableListOf<MediaPlayer>()
    private val alarm get() = players.single()

    @Before
    fun knowTheAlarmAsset() {
        // The shadow keys an fd by fd.toString() + offset; each openFd gives a new fd: key by offset.
        DataSource.setFileDescriptorTransform { _, offset -> "apk@$offset" }
        app.assets.openFd("emergency_alert.wav").use {
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(it.fileDescriptor, it.startOffset, it.length), MediaInfo(60_000, 0))
        }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    private fun click(a: Activity, id: Int) = a.findViewById<Button>(id).performClick()

    private fun status(a: Activity) = a.findViewById<TextView>(R.id.emergency_status_text).text.toString()

    private fun openConfirm(from: Activity): ActivityController<EmergencyConfirmActivity> {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(EmergencyConfirmActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(EmergencyConfirmActivity::class.java, next).setup()
    }

    @Test
    fun settingsShowSavedTestTheSoundAndSaveTrimmed() {
        app.dataStore.saveEmergencySettings("母", "0311112222", false)
        val ctl = Robolectric.buildActivity(EmergencySettingsActivity::class.java).setup()
        val a = ctl.get()
        val name = a.findViewById<EditText>(R.id.emergency_name_input)
        val phone = a.findViewById<EditText>(R.id.emergency_phone_input)
        val sound = a.findViewById<CheckBox>(R.id.emergency_sound_checkbox)
        assertEquals(listOf("母", "0311112222", "false"), listOf(name.text, phone.text, sound.isChecked).map { "$it" })

        click(a, R.id.emergency_test_sound_button)
        assertTrue(alarm.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(1900, MILLISECONDS)
        assertTrue(alarm.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(100, MILLISECONDS)
        assertFalse(alarm.isPlaying)

        name.setText(" 父 ")
        phone.setText(" 090-1234-5678 ")
        sound.isChecked = true
        click(a, R.id.emergency_test_sound_button) // saved within the 2 seconds: leaving stops it
        click(a, R.id.emergency_save_button)
        assertEquals(EmergencySettings("父", "090-1234-5678", true), app.dataStore.getEmergencySettings())
        assertTrue(a.isFinishing)
        ctl.destroy()
        assertFalse(alarm.isPlaying)
    }

    @Test
    fun emergencyButtonCallsWithAlarmUntilCancel() {
        app.dataStore.saveEmergencySettings("母", "0311112222", true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE)
        val comm = Robolectric.buildActivity(CommActivity::class.java).setup().get()
        click(comm, R.id.comm_emergency_button)
        val confirm = openConfirm(comm).get()
        assertTrue(status(confirm).startsWith("母(0311112222) へ発信します"))

        click(confirm, R.id.emergency_trigger_button)
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:0311112222", call.dataString)
        assertTrue(alarm.isPlaying && alarm.isLooping)

        click(confirm, R.id.emergency_cancel_button)
        assertFalse(alarm.isPlaying)
        assertTrue(confirm.isFinishing)
    }

    @Test
    fun menuWordNoNumberWarnsAndLeavingStopsAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE)
        val comm = Robolectric.buildActivity(CommActivity::class.java).setup().get()
        comm.pick("メニュー")
        comm.pick("緊急呼出")
        val ctl = openConfirm(comm)
        assertTrue(status(ctl.get()).startsWith("⚠ 緊急連絡先が未設定です"))

        click(ctl.get(), R.id.emergency_trigger_button)
        assertEquals("緊急連絡先の電話番号が未設定です(設定画面から登録してください)", status(ctl.get()))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(alarm.isPlaying)
        ctl.pause()
        assertFalse(alarm.isPlaying)
    }

    @Test
    fun noPermissionAsksThenDialsSoundOffSilent() {
        app.dataStore.saveEmergencySettings("", "119", false)
        val confirm = Robolectric.buildActivity(EmergencyConfirmActivity::class.java).setup().get()
        assertTrue(status(confirm).startsWith("119 へ発信します"))

        click(confirm, R.id.emergency_trigger_button)
        val asked = shadowOf(confirm).lastRequestedPermission
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0])
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedActivity)
        confirm.onRequestPermissionsResult(
            asked.requestCode, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:119", dial.dataString)
        assertTrue(players.isEmpty())
    }
}
