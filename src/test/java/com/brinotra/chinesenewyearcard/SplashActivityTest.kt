/*
 * Tests the launch path. The splash waits 4 s, asks for both storage permissions through its own
 * dialog, and checks the network. It then loads the card list from the server into the database
 * and starts MainActivity. Each failure ends in a dialog, a toast or a snackbar, and the app
 * closes on cancel, refusal or the snackbar's action. Time is advanced with idleFor so the exact 4
 * s boundary can be checked, and background loading is awaited with waitUntil.
 */
package com.brinotra.chinesenewyearcard

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.brinotra.chinesenewyearcard.utils.Constants
import com.brinotra.chinesenewyearcard.utils.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class SplashActivityTest : AppTestBase() {

    private fun dialogText(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsSplashThenAsksForBothPermissions() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The progress bar stays hidden during the wait and becomes visible only once loading
        // starts.
        assertEquals(View.GONE, splash.findViewById<ProgressBar>(R.id.progress).visibility)
        // After 3.9 s no dialog exists yet, and after 100 ms more the permission dialog appears,
        // which pins the delay at 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        val dialog = ShadowDialog.getLatestDialog()
        val message = dialogText(dialog, R.id.message)
        for (text in listOf(R.string.permission_need, R.string.permission_writeexternal, R.string.permission_readexternal))
            // trim lets a resource with leading or trailing whitespace still match inside the
            // combined message.
            assertTrue(message, message.contains(app.getString(text).trim()))
        dialog.findViewById<Button>(R.id.button_right).performClick()
        // Both storage permissions go out in one request.
        assertEquals(2, shadowOf(splash).lastRequestedPermission.requestedPermissions.size)
    }

    @Test
    fun backDuringTheWaitEndsTheStart() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Back is pressed during the 4 s wait, and the activity is torn down before the delay runs
        // out.
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // No dialog after the full delay shows that the pending step was dropped.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun permissionCancelOrRefusalClosesTheApp() {
        // Storage is not granted in this test, so the permission dialog appears after the delay.
        val cancelled = launch()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_left).performClick()
        assertTrue(cancelled.isFinishing)

        val refused = launch()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_right).performClick()
        val request = shadowOf(refused).lastRequestedPermission
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; one refusal out of the two is
        // enough to close the app.
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        assertEquals(app.getString(R.string.permission_notallowed), ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
    }

    @Test
    fun bothPermissionsAllowedGoOnToLoadTheCatalogue() {
        val splash = launch()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_right).performClick()
        val request = shadowOf(splash).lastRequestedPermission
        // Consuming this first intent leaves MainActivity as the next started activity checked
        // below.
        shadowOf(splash).nextStartedActivity // the system's permission screen
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun noNetworkDialogClosesOrOpensWirelessSettings() {
        grantStorage()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes NetworkCheck.isConnect return false.
        shadowOf(cm).setActiveNetworkInfo(null)

        // With storage already granted there is no permission dialog, so the latest dialog is the
        // no-network one.
        val ok = launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.no_net_title), dialogText(dialog, R.id.title))
        assertEquals(app.getString(R.string.no_net_mess), dialogText(dialog, R.id.message))
        dialog.findViewById<Button>(R.id.button_left).performClick()
        assertTrue(ok.isFinishing)
        // The left button only finishes; no other activity is started.
        assertNull(shadowOf(ok).nextStartedActivity)

        val settings = launch()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_right).performClick()
        assertTrue(settings.isFinishing)
        // The right button opens wireless settings and also finishes the splash.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(settings).nextStartedActivity.action)
    }

    @Test
    fun loadingStoresOneRowPerCardThenOpensMainActivity() {
        grantStorage()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val progress = splash.findViewById<ProgressBar>(R.id.progress)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999))
        // At 3999 ms the delayed task is one millisecond away, and runToNextTask runs exactly that
        // task, so the progress bar is caught visible before loading finishes.
        shadowOf(Looper.getMainLooper()).runToNextTask()
        assertEquals(View.VISIBLE, progress.visibility)

        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(View.GONE, progress.visibility)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        val rows = DBHelper(app).mainList().map { it.catalog + "/" + it.image }
        // Rows follow the server's sorted order: category 1 before 2, then file names compared as
        // strings, which puts 11.png before 3.png.
        assertEquals(listOf("1/1.png", "1/2.png", "2/11.png", "2/3.png"), rows)
    }

    @Test
    fun secondStartListsEachCardOnce() {
        // The first launch stores the catalogue, and the second loads it again into the same
        // database; the counts of 4 rule out duplicate rows.
        openMain()
        val main = openMain()
        assertEquals(4, DBHelper(app).mainList().size)
        assertEquals(4, list(main.latest.view).adapter!!.itemCount)
    }

    @Test
    fun serverDownOrErrorLeavesSnackbarWhoseOkCloses() {
        grantStorage()
        // The server answers this path with 404, so the request fails with a response rather than
        // a connection error.
        Constants.ROOT = Constants.MAINCONFIG + "/missing.php"
        val notFound = launch()
        waitUntil { snackbarText(notFound) != null }
        assertEquals(app.getString(R.string.can_not_connect_server), snackbarText(notFound))

        // Now nothing listens on the port, so the request cannot connect; both failures must give
        // the same message.
        server.stop()
        Constants.ROOT = Constants.MAINCONFIG + "/api.php"
        val down = launch()
        waitUntil { snackbarText(down) != null }
        assertEquals(app.getString(R.string.can_not_connect_server), snackbarText(down))
        // The splash stays open until the snackbar's action is tapped.
        assertFalse(down.isFinishing)
        down.findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(down.isFinishing)
        // A failed load leaves the table empty.
        assertTrue(DBHelper(app).mainList().isEmpty())
    }
}
