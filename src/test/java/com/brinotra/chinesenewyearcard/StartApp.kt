/*
 * Follows the app's own launch chain instead of naming activities. The class in each started
 * intent is built from that intent, driven through the 4 s delay, and polled until it starts
 * something else. The last activity, the one that starts nothing, is the one reported. It asserts
 * nothing and has no base class, so it starts and stops the server itself.
 */
package com.brinotra.chinesenewyearcard

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.brinotra.chinesenewyearcard.utils.Constants
import com.brinotra.chinesenewyearcard.utils.DBHelper
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.CardServer

/**
 * The start (mvn test -Dtest=StartApp): plays the host's part only. It starts the card server
 * stand-in, grants the storage permissions as an install with -g does, launches the manifest's
 * launcher activity, lets the splash's 4 s pass, starts what the app asks for and runs the looper
 * until the app waits for the user; then prints the activity on screen and its Latest list.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = CardServer(URL(Constants.MAINCONFIG).port, File("stubs/server/cards"))
        server.start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        // Resolved from the manifest, so the chain begins wherever the launcher entry points.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            // Up to 500 rounds of 10 ms give background loading about five seconds of real time
            // before the loop gives up on this activity.
            for (i in 0 until 500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (shadowOf(activity).peekNextStartedActivity() != null) break
                Thread.sleep(10)
            }
            // Consumes the started intent; null means the activity is waiting for the user, which
            // ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
        println("On screen: " + activity!!.javaClass.name)
        // Null-safe, since the final activity may have no view with this id.
        val latest = activity.findViewById<RecyclerView>(R.id.recyclerView)
        println("Latest list: " + latest?.adapter?.itemCount + " cards")
        // Each stored row is printed as Constants.CATALOG followed by catalog/image.
        DBHelper(app).mainList().forEach { println("  " + Constants.CATALOG + it.catalog + "/" + it.image) }
        server.stop()
    }
}
