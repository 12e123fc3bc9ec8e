/*
 * Hosts the bottom-navigation dashboard. The navigation controller found in the layout's nav host
 * drives both the action bar and the bottom bar selection, so tab switches go through the
 * navigation graph.
 */
package com.oblevan.chips.tpsiprd.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.oblevan.chips.tpsiprd.R
import com.oblevan.chips.tpsiprd.databinding.ActivityDashboardBinding

class DashboardActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDashboardBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // supportActionBar is force-unwrapped, so the activity theme must provide an action bar or
        // onCreate throws.
        supportActionBar!!.hide()
        val navView: BottomNavigationView = binding.navView

        val navController = findNavController(R.id.nav_host_fragment_activity_dashboard)

        // The three tab destinations count as top-level, so none of them shows an Up arrow. With
        // no openable layout and a fallback that returns false, Up does nothing beyond the
        // navigation controller's own handling.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_attendance, R.id.navigation_feedback, R.id.navigation_relieving
            )
        ).setOpenableLayout(null).setFallbackOnNavigateUpListener { false }.build()

        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }
}
