/*
 * Tests the viewer's share buttons against Robolectric's package manager. Each named button either
 * reports in a snackbar that its app is missing, or starts a chooser wrapping an ACTION_SEND aimed
 * at that package. Card 2/3.png is passed as a FileProvider content URI. Every shared stream is
 * read back through the content resolver and decoded, to prove the real image was written.
 */
package com.brinotra.chinesenewyearcard

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageButton
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ViewActivityShareTest : AppTestBase() {

    /**
     * Maps each button id to the package it targets and the display name used in its not-installed
     * message.
     */
    private val apps = mapOf(
        R.id.share_facebook to ("com.facebook.katana" to "Facebook"),
        R.id.share_line to ("jp.naver.line.android" to "LINE"),
        R.id.share_instagram to ("com.instagram.android" to "Instagram"),
        R.id.share_whatapp to ("com.whatsapp" to "Whatsapp"),
        R.id.share_twitter to ("com.twitter.android" to "twitter"))

    /** Each test gets new app folders in the same JVM; a new process starts with no cached paths. */
    @Before
    fun forgetFileProviderPaths() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Opens card 2/3.png, whose pixel colour share() checks.
     */
    private fun viewer() = Robolectric.buildActivity(ViewActivity::class.java,
        Intent(app, ViewActivity::class.java).putExtra("catalog", "2").putExtra("image", "3.png")).setup().get()

    /** Taps the button and returns the intent inside the chooser that it starts. */
    private fun share(viewer: ViewActivity, button: Int): Intent {
        viewer.findViewById<ImageButton>(button).performClick()
        waitUntil { shadowOf(viewer).peekNextStartedActivity() != null }
        val chooser = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent itself is carried inside the chooser as EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
        // The text is the app name followed directly by download_free, with no separator.
        assertEquals(app.getString(R.string.app_name) + app.getString(R.string.download_free), share.getStringExtra(Intent.EXTRA_TEXT))
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority must be the app's FileProvider, which is what lets the content resolver
        // open the stream below.
        assertEquals("content://com.brinotra.chinesenewyearcard.provider", "${uri.scheme}://${uri.authority}")
        val png = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // In the PNG format, bytes 1 to 3 of the file are the ASCII letters PNG.
        assertEquals("PNG", String(png, 1, 3))
        // card 2/3.png is solid #1565C0
        assertEquals(0xFF1565C0.toInt(), BitmapFactory.decodeByteArray(png, 0, png.size).getPixel(5, 5))
        return share
    }

    @Test
    fun namedAppNotInstalledShowsItsSnackbar() {
        val viewer = viewer()
        for ((button, named) in apps) {
            viewer.findViewById<ImageButton>(button).performClick()
            // The expected text is the app's display name followed by a fixed suffix.
            waitUntil { snackbarText(viewer) == named.second + " ไม่ได้ติดตั้ง" }
        }
        // No chooser was started for any of the missing apps.
        assertNull(shadowOf(viewer).nextStartedActivity)
    }

    @Test
    fun namedAppInstalledGetsTheCardAsPng() {
        val viewer = viewer()
        for ((button, named) in apps) {
            // Installing the package before tapping turns the same button from a snackbar into a
            // targeted share.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = named.first })
            // A package set on the inner intent restricts the share to that one app.
            assertEquals(named.first, share(viewer, button).`package`)
        }
    }

    @Test
    fun shareMoreOffersEveryApp() {
        // Share more leaves the package unset, so the chooser is not narrowed to one app.
        assertNull(share(viewer(), R.id.share_more).`package`)
    }
}
