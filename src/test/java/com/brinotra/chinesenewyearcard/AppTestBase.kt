/*
 * Shared Robolectric base for the app tests. Every test gets a fresh card server on the port taken
 * from Constants.MAINCONFIG, and teardown restores the Constants values that tests change. The
 * helpers chain together: openMain grants storage, launches the splash, waits for it to start an
 * activity and builds MainActivity from that same intent. list, info and snackbarText then read
 * views by id.
 */
package com.brinotra.chinesenewyearcard

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinotra.chinesenewyearcard.utils.Constants
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.CardServer

/** Plays the host's part: the card server stand-in, granted permissions, time passing. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: CardServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // The port is taken from MAINCONFIG's URL because the app builds its requests from
        // MAINCONFIG, as the ROOT reset below shows.
        server = CardServer(URL(Constants.MAINCONFIG).port, File("stubs/server/cards"))
        server.start()
    }

    @After
    fun stopServer() {
        server.stop()
        // Constants holds static state, so without this reset a test that points ROOT elsewhere or
        // changes adsCount could carry that value into the next test.
        Constants.ROOT = Constants.MAINCONFIG + "/api.php"
        Constants.adsCount = 3
    }

    fun grantStorage() = shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)

    /** Starts the launcher activity and lets the splash's 4 s pass. */
    fun launch(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        return splash
    }

    /** Runs the main looper, giving background work time, until done() holds. */
    fun waitUntil(done: () -> Boolean) {
        // 500 rounds with a 10 ms sleep give background threads roughly five seconds of real time
        // before the test fails.
        for (i in 0 until 500) {
            // idle runs only the tasks already due on the paused main looper, which is where
            // results posted by background work are delivered.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Launches the app with storage granted and opens the MainActivity that the splash starts. */
    fun openMain(): MainActivity {
        grantStorage()
        val splash = launch()
        // The splash starts MainActivity only after its delay and loading finish, so this waits
        // for the started intent before building from it.
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    /**
     * Both fragment layouts use the same ids, so these helpers serve latest and favourite alike; a
     * null view throws at the !!.
     */
    fun list(fragmentView: View?) = fragmentView!!.findViewById<RecyclerView>(R.id.recyclerView)

    fun info(fragmentView: View?) = fragmentView!!.findViewById<TextView>(R.id.info)

    /**
     * Returns null while no snackbar text view is present in the activity.
     */
    fun snackbarText(activity: Activity): String? =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}
