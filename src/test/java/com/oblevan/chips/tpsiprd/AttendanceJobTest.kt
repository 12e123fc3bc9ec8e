/*
 * Drives the attendance flow under Robolectric against a local PortalServer that setUp starts
 * through startPortal, which also repoints ApiUtil's endpoints and sets the Android ID to
 * "device-42". The main test fills the Attendance tab and takes the QrScanActivity intent the
 * dashboard started. It builds a scanner from that intent, feeds it a hand-made Result, and waits
 * with idleUntil for the Volley reply. It then checks the record the server stored, the toast and
 * the dashboard panel. The other tests cover refused clicks, the second shift, an unknown
 * training, failing replies, an empty scan and the flash toggle.
 */
package com.oblevan.chips.tpsiprd

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.oblevan.chips.tpsiprd.activity.DashboardActivity
import com.oblevan.chips.tpsiprd.activity.QrScanActivity
import com.oblevan.chips.tpsiprd.app.DbPreferences
import com.oblevan.chips.tpsiprd.util.ApiUtil
import me.dm7.barcodescanner.zbar.Result
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import portal.PortalServer
import java.time.LocalDate

/** The attendance job: Attendance tab, QR scan, the record on the tab's panel. */
@RunWith(RobolectricTestRunner::class)
class AttendanceJobTest {

    private lateinit var server: PortalServer
    /**
     * A getter rather than a stored value, so each use returns the application of the current
     * Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = startPortal()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun scanMarksAttendanceAndTheTabShowsIt() {
        // The permission and a last known GPS fix are set up front so that the 25.6/85.1 fix can
        // reach the LAT_LONG extra checked below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.6; longitude = 85.1 })
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val activity = dashboard.get()
        // The attendance panel starts hidden and is expected to show only once a scan has been
        // stored.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.inc_attendance_view).visibility)

        // The trailing space is deliberate: the TRAINEE_ID extra is expected trimmed to "TRN-7".
        activity.findViewById<EditText>(R.id.et_user_id).setText("TRN-7 ")
        // Spinner position 1 is expected to yield SHIFT_TYPE "1" and the panel label "1st".
        chooseShift(activity, 1)
        activity.findViewById<View>(R.id.b_scan).performClick()
        // The click launches nothing under Robolectric; the shadow records the intent, which is
        // checked and then reused to build the scanner.
        val scan = shadowOf(activity).nextStartedActivity
        assertEquals(QrScanActivity::class.java.name, scan.component!!.className)
        assertEquals("TRN-7", scan.getStringExtra("TRAINEE_ID"))
        // The location is sent as latitude and longitude joined by a comma, with no space.
        assertEquals("25.6,85.1", scan.getStringExtra("LAT_LONG"))
        assertEquals("1", scan.getStringExtra("SHIFT_TYPE"))

        // The dashboard goes to the background while the scanner runs, so the later restart, start
        // and resume are expected to refresh the panel from what the scan stored.
        dashboard.pause().stop()
        val scanner = Robolectric.buildActivity(QrScanActivity::class.java, scan).setup().get()
        // handleResult is called directly instead of decoding a camera frame; the post goes over
        // real HTTP, so the test idles until the scanner finishes after the reply.
        scanner.handleResult(Result().apply { contents = "TR2024001" })
        idleUntil { scanner.isFinishing }

        // single() also fails if more or fewer than one attendance was posted.
        val record = server.attendances.single()
        assertEquals("TR2024001", record["training_id"])
        assertEquals("TRN-7", record["trainee_id"])
        assertEquals("25.6,85.1", record["latlong"])
        assertEquals("device-42", record["device_id"])
        // A first-shift post carries morng_attendance "1"; the second-shift test checks
        // evening_attendance instead.
        assertEquals("1", record["morng_attendance"])
        // The toast uses a custom view, so its text is read from tv_msg rather than through
        // getTextOfLatestToast.
        assertEquals("Attendance marked for shift 1",
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_msg).text.toString())

        dashboard.restart().start().resume()
        val today = LocalDate.now().toString()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.inc_attendance_view).visibility)
        assertEquals("ट्रेनिंग आईडी : TR2024001", text(activity, R.id.tv_training_id))
        assertEquals("ट्रेनी आईडी : TRN-7", text(activity, R.id.tv_trainee_id))
        assertEquals("ट्रेनिंग दिनांक : $today", text(activity, R.id.tv_training_date))
        // The time part comes from the server's record, so the check does not depend on the exact
        // clock value.
        assertEquals("उपस्थिति दिनांक एवं समय : $today ${record["attendance_time"]}", text(activity, R.id.tv_attendance_date))
        assertEquals("उपस्थिति दर्ज किया : Done", text(activity, R.id.tv_attendance_status))
        assertEquals("उपस्थिति शिफ्ट : 1st", text(activity, R.id.tv_attendance_shift))
    }

    @Test
    fun scanIsOpenedOnlyWithTraineeIdShiftAndNetwork() {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val userId = activity.findViewById<EditText>(R.id.et_user_id)
        val scan = activity.findViewById<View>(R.id.b_scan)

        scan.performClick()
        assertEquals("ट्रेनी आईडी भरें", userId.error)

        userId.setText("TRN-7")
        scan.performClick()
        // With no shift chosen, the click shows a dialog instead, read through its tv_message
        // view.
        assertEquals("शिफ्ट सेलेक्ट करें", alertMessage())

        chooseShift(activity, 2)
        // A null active network makes the app's connectivity check report offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        scan.performClick()
        assertEquals("आप इंटरनेट से कनेक्टेड नहीं हैं, कृपया मोबाइल को इंटरनेट से कनेक्ट करें", alertMessage())
        // None of the three refused clicks started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun secondShiftScanPostsToItsEndpointAndThePanelReadsSecond() {
        val scanner = scanner("2")
        scanner.handleResult(Result().apply { contents = "TR2024002" })
        idleUntil { scanner.isFinishing }
        // Shift "2" goes to the second-shift endpoint, recorded with shift "2" and
        // evening_attendance "1".
        assertEquals("2", server.attendances.single()["shift"])
        assertEquals("1", server.attendances.single()["evening_attendance"])

        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals("उपस्थिति शिफ्ट : 2nd", text(activity, R.id.tv_attendance_shift))
    }

    @Test
    fun unknownTrainingShowsTheServerMessageAndStoresNothing() {
        val scanner = scanner("1")
        scanner.handleResult(Result().apply { contents = "TR-NONE" })
        idleUntil { scanner.isFinishing }
        assertEquals("Training ID TR-NONE is not found",
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_msg).text.toString())
        // A fresh DbPreferences reads storage back; a null trainingId shows nothing was saved.
        assertNull(DbPreferences(app).apply { initObj() }.trainingId)
        assertTrue(server.attendances.isEmpty())
    }

    @Test
    fun aFailedOrGarbledAnswerToastsAndTheScannerStaysOpen() {
        val notMarked = "Attendance could not be marked, please scan again"
        val scanner = scanner("1")
        // A path the server lacks makes the request fail, which gives the generic not-marked
        // toast.
        ApiUtil.M_ATTENDANCE_DETAILS_1ST_SHIFT = server.baseUrl + "no_such_endpoint"
        scanner.handleResult(Result().apply { contents = "TR2024001" })
        idleUntil { ShadowToast.getTextOfLatestToast() == notMarked }
        // The reset makes the next idleUntil wait for a new toast rather than match the earlier
        // one.
        ShadowToast.reset()
        // answering returns an HTML body with status 200, so this case covers a successful HTTP
        // reply whose body is not the expected JSON.
        answering("<html>Service Unavailable</html>") { url ->
            ApiUtil.M_ATTENDANCE_DETAILS_1ST_SHIFT = url
            scanner.handleResult(Result().apply { contents = "TR2024001" })
            idleUntil { ShadowToast.getTextOfLatestToast() == notMarked }
        }
        assertFalse(scanner.isFinishing)
        assertNull(DbPreferences(app).apply { initObj() }.trainingId)
    }

    @Test
    fun emptyScanToastsAndSendsNothing() {
        val scanner = scanner("1")
        // A Result with no contents is refused at once, so no idleUntil is needed and no request
        // is sent.
        scanner.handleResult(Result())
        assertEquals("Empty Qr Result", ShadowToast.getTextOfLatestToast())
        assertFalse(scanner.isFinishing)
        assertTrue(server.attendances.isEmpty())
    }

    @Test
    fun flashToggleTurnsTheFlashOnAndOff() {
        val scanner = scanner("1")
        val toggle = scanner.findViewById<View>(R.id.flash_toggle)
        toggle.performClick()
        // Each click flips both the button's selected state and the scanner view's flash, keeping
        // the two in step.
        assertTrue(toggle.isSelected && scanner.scannerView.flash)
        toggle.performClick()
        assertFalse(toggle.isSelected || scanner.scannerView.flash)
    }

    /**
     * Builds a scanner with trainee TRN-9, an empty LAT_LONG and the given shift, the same three
     * extras the dashboard sends.
     */
    private fun scanner(shift: String): QrScanActivity {
        val intent = Intent(app, QrScanActivity::class.java)
            .putExtra("TRAINEE_ID", "TRN-9").putExtra("LAT_LONG", "").putExtra("SHIFT_TYPE", shift)
        return Robolectric.buildActivity(QrScanActivity::class.java, intent).setup().get()
    }

    private fun chooseShift(activity: DashboardActivity, position: Int) {
        activity.findViewById<Spinner>(R.id.spinner_shift).setSelection(position)
        // The spinner's selection is delivered through the main looper, so it is idled before the
        // next click reads the choice.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun alertMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text.toString()

    private fun text(activity: DashboardActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}
