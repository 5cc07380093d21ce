/*
 * End-to-end tests of the main screen and card viewer, run against the card server. Cards are
 * compared as catalog/image strings, built the same way from a started intent and from the
 * favourites table. Interstitial timing is steered by setting Constants.adsCount relative to
 * adsShow and by clearing the fragment's mInterstitialAd. Each tap waits for the row to be bound
 * and then reads the next started activity.
 */
package com.brinotra.chinesenewyearcard

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.brinotra.chinesenewyearcard.model.DBModel
import com.brinotra.chinesenewyearcard.utils.Constants
import com.brinotra.chinesenewyearcard.utils.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTestBase() {

    private fun tap(list: RecyclerView, position: Int) {
        // The row may not be bound until layout has run, so the helper waits for its view holder
        // before clicking.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Consumes the next started intent, so a second call returns null until another activity
     * starts.
     */
    private fun openedCard(main: MainActivity): String? =
        shadowOf(main).nextStartedActivity?.let { it.getStringExtra("catalog") + "/" + it.getStringExtra("image") }

    private fun viewer(catalog: String, image: String) = Robolectric.buildActivity(ViewActivity::class.java,
        Intent(app, ViewActivity::class.java).putExtra("catalog", catalog).putExtra("image", image)).setup().get()

    /**
     * Lists the ids currently in the toolbar menu, in menu order.
     */
    private fun menuItems(viewer: ViewActivity) =
        viewer.findViewById<Toolbar>(R.id.toolbar).menu.let { m -> (0 until m.size()).map { m.getItem(it).itemId } }

    /**
     * Gives the favourites table in its returned order, in the same catalog/image form as
     * openedCard.
     */
    private fun favourites() = DBHelper(app).favList().map { it.catalog + "/" + it.image }

    @Test
    fun latestGridShowsEveryCardWithItsImageFromTheServer() {
        val list = list(openMain().latest.view)
        // Four cards come from the server's placeholder folder, the same four rows the splash test
        // finds stored.
        assertEquals(4, list.adapter!!.itemCount)
        for (i in 0 until 4) {
            waitUntil { list.findViewHolderForAdapterPosition(i) != null }
            val image = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<ImageView>(R.id.imageView)
            // the cards are portrait, the placeholder square
            waitUntil { (image.drawable as BitmapDrawable).bitmap.let { it.height > it.width } }
        }
    }

    @Test
    fun emptyTablesShowTheNotFoundTexts() {
        // Built directly, without the splash, so the fresh database has no rows and both fragments
        // fall back to their info text.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.not_found_data), info(main.latest.view).text.toString())
        assertEquals(app.getString(R.string.not_found_fav), info(main.favorite.view).text.toString())
    }

    @Test
    fun latestTapOpensTheCardAfterTheAdOrAtOnceWithoutOne() {
        val main = openMain()
        val list = list(main.latest.view)
        tap(list, 0)
        assertEquals("1/1.png", openedCard(main))
        assertEquals(Constants.adsShow, Constants.adsCount)

        // At the threshold nothing opens at once. The interstitial stub posts shown and dismissed
        // to the main looper, and only after that is the card started and the counter restarted at
        // 1.
        tap(list, 1)
        assertNull(openedCard(main))
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals("1/2.png", openedCard(main))
        assertEquals(1, Constants.adsCount)

        // Back at the threshold but with no interstitial loaded, the card must open at once, and
        // adsCount still restarts at 1.
        Constants.adsCount = Constants.adsShow
        main.latest.mInterstitialAd = null
        tap(list, 2)
        assertEquals("2/11.png", openedCard(main))
        assertEquals(1, Constants.adsCount)
    }

    @Test
    fun favouriteTapOpensTheCardWithTheAdAndLaterWithoutOne() {
        // With these arguments, openedCard later gives "2/3.png", so the second argument is the
        // image and the third the catalog.
        DBHelper(app).addFav(DBModel(0, "3.png", "2"))
        val main = openMain()
        // Selecting tab 1 runs MainActivity's listener, which shows the favourite fragment.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val list = list(main.favorite.view)
        // Set right before the tap so that this first favourite tap goes through an ad.
        Constants.adsCount = Constants.adsShow
        tap(list, 0)
        assertNull(openedCard(main))
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals("2/3.png", openedCard(main))

        // The shown ad is not replaced, so the next tap at the threshold finds none ready.
        Constants.adsCount = Constants.adsShow
        tap(list, 0)
        assertEquals("2/3.png", openedCard(main))
    }

    @Test
    fun viewerShowsTheCardUnderItsTitleAndUpClosesIt() {
        val viewer = viewer("1", "1.png")
        assertEquals(app.getString(R.string.toolbar_title), viewer.findViewById<Toolbar>(R.id.toolbar)
            .findViewById<android.widget.TextView>(R.id.toolbar_title).text.toString())
        val thumb = viewer.findViewById<ImageView>(R.id.thumb)
        // The safe cast and null checks keep the wait going while the view still holds a drawable
        // that is not a bitmap.
        waitUntil { (thumb.drawable as? BitmapDrawable)?.bitmap?.let { it.height > it.width } == true }
        // android.R.id.home is the toolbar's up item, and the viewer finishes on it.
        shadowOf(viewer).clickMenuItem(android.R.id.home)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun favouriteMenuAddsThenRemovesExactlyThatCard() {
        // A different card is favourited first, so the test can show that add and remove touch
        // only 1/1.png.
        DBHelper(app).addFav(DBModel(0, "11.png", "2"))
        val viewer = viewer("1", "1.png")
        val menu = viewer.findViewById<Toolbar>(R.id.toolbar).menu
        // While 1/1.png is not a favourite, only the add item is offered.
        assertEquals(listOf(R.id.action_add), menuItems(viewer))

        menu.performIdentifierAction(R.id.action_add, 0)
        waitUntil { snackbarText(viewer) != null }
        assertEquals(app.getString(R.string.add_to_fav), snackbarText(viewer))
        // The earlier favourite 2/11.png is expected to stay ahead of the new row.
        assertEquals(listOf("2/11.png", "1/1.png"), favourites())
        assertEquals(listOf(R.id.action_remove), menuItems(viewer))
        // A fresh viewer of the same card also offers only remove, so the menu state is read from
        // the database rather than kept in the activity.
        assertEquals(listOf(R.id.action_remove), menuItems(viewer("1", "1.png")))

        menu.performIdentifierAction(R.id.action_remove, 0)
        // Waits for the remove text specifically, since the add snackbar may still be on screen.
        waitUntil { snackbarText(viewer) == app.getString(R.string.remove_from_fav) }
        assertEquals(listOf("2/11.png"), favourites())
        assertEquals(listOf(R.id.action_add), menuItems(viewer))
    }

    @Test
    fun favoriteListReloadsOnResume() {
        // The controller is kept so the test can pause and resume the same activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val favorite = controller.get().favorite
        controller.pause()
        // The row is added while the activity is paused, so only a reload on resume can make it
        // appear.
        DBHelper(app).addFav(DBModel(0, "2.png", "1"))
        controller.resume()
        assertEquals(1, list(favorite.view).adapter!!.itemCount)
        // A GONE info text means the list is showing instead of the empty message.
        assertEquals(android.view.View.GONE, info(favorite.view).visibility)
    }
}
