/*
 * Checks that DashboardActivity launches with its action bar hidden, a bottom bar with three
 * titled items in a fixed order, and the attendance fragment in front. Each tap goes through
 * tap(), which clicks the item's view and idles the main looper, so the navigation has finished
 * before shownFragment reads the NavHostFragment's primary fragment.
 */
package com.oblevan.chips.tpsiprd

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.oblevan.chips.tpsiprd.activity.DashboardActivity
import com.oblevan.chips.tpsiprd.activity.ui.attendance.AttendanceFragment
import com.oblevan.chips.tpsiprd.activity.ui.feedback.FeedbackFragment
import com.oblevan.chips.tpsiprd.activity.ui.relieving.RelievingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start job: the launcher shows the three tabs, and tapping a tab shows its fragment. */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    @Test
    fun startsOnAttendanceAndSwitchesTabs() {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertFalse(activity.supportActionBar!!.isShowing)
        val navView = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // The titles are compared as an ordered list, so reordering the menu fails the test.
        assertEquals(listOf("Attendance", "Feedback", "Relieving"),
            (0 until navView.menu.size()).map { navView.menu.getItem(it).title.toString() })
        assertTrue(shownFragment(activity) is AttendanceFragment)

        tap(navView, R.id.navigation_feedback)
        assertTrue(shownFragment(activity) is FeedbackFragment)
        tap(navView, R.id.navigation_relieving)
        assertTrue(shownFragment(activity) is RelievingFragment)
        tap(navView, R.id.navigation_attendance)
        assertTrue(shownFragment(activity) is AttendanceFragment)
        // Coming back to attendance checks both the shown fragment and the bar's selected item.
        assertEquals(R.id.navigation_attendance, navView.selectedItemId)
    }

    private fun tap(navView: BottomNavigationView, itemId: Int) {
        navView.findViewById<View>(itemId).performClick()
        // Without idling, the navigation would not have run yet and shownFragment would still see
        // the previous tab.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shownFragment(activity: DashboardActivity): Fragment? {
        val host = activity.supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_activity_dashboard) as NavHostFragment
        // The primary navigation fragment of the host's child manager is the current destination,
        // or null if there is none.
        return host.childFragmentManager.primaryNavigationFragment
    }
}
