/*
 * Covers three smaller pieces without a server: AttendanceActivity started with a QR_RESP extra,
 * AttndHistoryFragment hosted in a bare AppCompatActivity after loadAttend() has been called, and
 * AttendanceAdapter bound directly through a view holder the test creates. The history test idles
 * the main looper after committing the fragment, so the RecyclerView has laid out its rows before
 * they are read.
 */
package com.oblevan.chips.tpsiprd

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.oblevan.chips.tpsiprd.activity.AttendanceActivity
import com.oblevan.chips.tpsiprd.activity.ui.history.AttndHistoryFragment
import com.oblevan.chips.tpsiprd.adapter.AttendanceAdapter
import com.oblevan.chips.tpsiprd.model.Attendance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** AttendanceActivity, and the attendance history list with its adapter. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun attendanceActivityToastsTheScanAndSubmitCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), AttendanceActivity::class.java).putExtra("QR_RESP", "TR2024001")
        val activity = Robolectric.buildActivity(AttendanceActivity::class.java, intent).setup().get()
        // The scanned text from QR_RESP is toasted as soon as the activity is built.
        assertEquals("TR2024001", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.b_submit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun historyListsTheLoadedAttendance() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // loadAttend() runs before the fragment is attached, so its data is already there when the
        // list view is built; 11 rows are expected.
        val fragment = AttndHistoryFragment().apply { loadAttend() }
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = host.findViewById<RecyclerView>(R.id.rv_attend)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(11, list.adapter!!.itemCount)
        val first = list.getChildAt(0)
        assertEquals("TPSIPRD000002121", first.findViewById<TextView>(R.id.tv_trainee_id).text.toString())
        // The time stamp is matched by pattern, year-month-day and 24-hour time, because its value
        // is not fixed.
        assertTrue(first.findViewById<TextView>(R.id.tv_time_stamp).text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.iv_status).visibility)
    }

    @Test
    fun aRecycledRowShowsTheIconOnlyWhenMarked() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = AttendanceAdapter(context, listOf(
            Attendance("T1", "Name 1", "2024-06-03 10:00:00", true),
            Attendance("T2", "Name 2", "2024-06-03 10:05:00", false)))
        // The FrameLayout is only a parent for inflating the row; view type 0 is passed.
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.tBinding.ivStatus.visibility)
        // Binding the second item into the same holder checks that a reused row hides the icon
        // when not marked, rather than keeping the first item's state.
        adapter.onBindViewHolder(holder, 1)
        assertEquals("T2", holder.tBinding.tvTraineeId.text.toString())
        assertEquals("2024-06-03 10:05:00", holder.tBinding.tvTimeStamp.text.toString())
        assertEquals(View.GONE, holder.tBinding.ivStatus.visibility)
    }
}
