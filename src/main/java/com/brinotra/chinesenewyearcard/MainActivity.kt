/*
 * Builds the main screen. Both list fragments go into one container in a single synchronous
 * transaction, and a two-tab bar then decides which one is visible. Tab position 0 maps to the
 * latest list and every other position to favourites, so the listener swaps visibility by position
 * alone.
 */
package com.brinotra.chinesenewyearcard

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.tabs.TabLayout
import com.brinotra.chinesenewyearcard.fragment.FavoriteFragment
import com.brinotra.chinesenewyearcard.fragment.LatestFragment

/**
 * Holds both lists in one container; the tabs show one and hide the other, so both stay started
 * and each resumes with the activity.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created with the activity and read directly by the tests through latest.view and
     * favorite.view.
     */
    val latest = LatestFragment()
    val favorite = FavoriteFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // commitNow finishes the adds before the tabs are wired up. Hiding favourite here matches
        // tab 0, which TabLayout selects when the first tab is added.
        supportFragmentManager.beginTransaction()
            .add(R.id.container, latest)
            .add(R.id.container, favorite)
            .hide(favorite)
            .commitNow()

        val tabs = findViewById<TabLayout>(R.id.tabs)
        tabs.addTab(tabs.newTab().setText(R.string.tab_latest))
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorite))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Example: selecting position 1 gives shown = favorite and hidden = latest, so
                // latest is hidden and favourite shown.
                val (shown, hidden) = if (tab.position == 0) latest to favorite else favorite to latest
                supportFragmentManager.beginTransaction().hide(hidden).show(shown).commit()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }
}
