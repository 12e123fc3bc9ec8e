/*
 * Tests the shared helpers one by one: DbPreferences storage and clearing, AppController's cached
 * Volley objects, its network check, device id and SHA-512 helper, NinjaDateUtil's date rewriting,
 * and the NinjaIndicatorAlert dialog. No server is started here, so the device id cases set
 * Settings.Secure.ANDROID_ID themselves.
 */
package com.oblevan.chips.tpsiprd

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.widget.TextView
import com.oblevan.chips.tpsiprd.app.AppController
import com.oblevan.chips.tpsiprd.app.DbPreferences
import com.oblevan.chips.tpsiprd.model.AttendData
import com.oblevan.chips.tpsiprd.util.NinjaDateUtil
import com.oblevan.chips.tpsiprd.util.view.NinjaIndicatorAlert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The shared parts the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class SharedPartsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun dbPreferencesStoresReadsBackAndClears() {
        val prefs = DbPreferences(app).apply { initObj() }
        prefs.setAttendanceData("TR1", "TRN-7", "2024-06-03", "2024-06-03", "10:00:00", "Done", "1")
        // setAttendanceShift overwrites the shift that setAttendanceData stored, so the reread
        // record holds "2".
        prefs.setAttendanceShift("2")
        // A second instance reads what the first one wrote, showing the values live in storage and
        // not in one object.
        val reread = DbPreferences(app).apply { initObj() }
        assertEquals(AttendData("TR1", "TRN-7", "2024-06-03", "2024-06-03", "10:00:00", "Done", "2"), reread.getAttendanceData())
        assertEquals("TRN-7", reread.traineeId)
        reread.clearSharedPreference()
        // Clearing through one instance is seen by the other, so reads are expected to go to
        // storage each time.
        assertNull(prefs.trainingId)
        assertNull(prefs.attendanceShift)
    }

    @Test
    fun appControllerBuildsItsQueueOnceAndChecksTheDevice() {
        val controller = AppController.instance!!
        assertSame(app, controller)
        // assertSame shows the queue and the image loader are created once and then reused.
        assertSame(controller.requestQueue, controller.requestQueue)
        assertSame(controller.imageLoader, controller.imageLoader)

        assertTrue(AppController.isNetworkAvail(app))
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertFalse(AppController.isNetworkAvail(app))

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
        assertEquals("device-42", AppController.getDeviceId(app))
        // With an empty ANDROID_ID, getDeviceId generates an id instead: 36 characters long and
        // different on every call.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
        val generated = AppController.getDeviceId(app)
        assertEquals(36, generated.length)
        assertNotEquals(generated, AppController.getDeviceId(app))

        // The salted hash keeps its leading zeros: 128 hex digits.
        assertEquals("00252c157b6a5617fb4ad419b8e558ff913a6819b787277e43925eb1527b25c2ee1b67aa2e86e73ea687275e8464ade8b566400683515e954f1da9153671724d",
            AppController.getSHA512("pass386"))
    }

    @Test
    fun changeDateFormatRewritesAGoodDateAndEmptiesABadOne() {
        // The output is day, full month name, year and 12-hour time with AM or PM, so 14:05:09
        // becomes 02:05:09 PM.
        assertEquals("03 June 2024 02:05:09 PM", NinjaDateUtil.changeDateFormat("2024-06-03 14:05:09"))
        // Input in any other layout yields an empty string rather than an exception.
        assertEquals("", NinjaDateUtil.changeDateFormat("03/06/2024"))
    }

    @Test
    fun indicatorShowsItsTitleAndDismisses() {
        // init sets the title before show, and the dialog shows it in tv_title.
        val indicator = NinjaIndicatorAlert(app).apply { init("कृपया प्रतीक्षा करें…"); show() }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("कृपया प्रतीक्षा करें…", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        indicator.dismiss()
        assertFalse(dialog.isShowing)
    }
}
