/*
 * Shows one greeting card image chosen elsewhere, lets the user share it to a chosen app or any
 * app, and toggles it as a favourite. The image and catalog names arrive as intent extras and are
 * joined onto Constants.CATALOG to form the image URL, which Glide loads for display and again, as
 * a Bitmap, for each share. Sharing saves that bitmap as a PNG, turns the file into a FileProvider
 * content URI and sends it in an ACTION_SEND chooser. The options menu shows either an add or a
 * remove item, depending on DBHelper.Exists, and the favourite handlers clear and re-inflate the
 * stored menu to swap the two.
 */
package com.brinotra.chinesenewyearcard

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.snackbar.Snackbar
import com.brinotra.chinesenewyearcard.model.DBModel
import com.brinotra.chinesenewyearcard.utils.Constants
import com.brinotra.chinesenewyearcard.utils.DBHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ViewActivity : AppCompatActivity() {

    /**
     * Filled from the "image" and "catalog" extras; with catalog "a" and image "b.png" every URL
     * here becomes Constants.CATALOG + "a/b.png".
     */
    private var imageStr: String? = null
    private var catalogStr: String? = null
    /**
     * Checked in the add handler: while it holds -1 the favourite is inserted through
     * DBHelper.addFav.
     */
    private val ID: Int = -1

    var mTitle: TextView? = null
    /**
     * Kept from onCreateOptionsMenu so the favourite handlers can clear it and inflate the
     * opposite item.
     */
    var menu: Menu? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        // With no extras both names stay null and the thumbnail load below is skipped.
        val extras: Bundle? = intent.extras
        if (extras != null) {
            imageStr = extras.getString("image")
            catalogStr = extras.getString("catalog")
        }

        var toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        // The action bar is the toolbar set on the line above, so it is non-null at this point.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        mTitle = toolbar.findViewById(R.id.toolbar_title)
        mTitle!!.text = getString(R.string.toolbar_title)

        if (imageStr != null && catalogStr != null) {
            Glide.with(this)
                    .load(Constants.CATALOG + catalogStr + "/" + imageStr)
                    .into(findViewById<ImageView>(R.id.thumb))
        }

        // Each targeted button first checks that its package is installed; if it is missing, only
        // a Snackbar is shown and no download starts.
        findViewById<ImageButton>(R.id.share_facebook).setOnClickListener {

            if (appInstalledOrNot("com.facebook.katana")) {
                shareImage(Constants.CATALOG + catalogStr + "/" + imageStr, this, "com.facebook.katana")
            } else {
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "Facebook ไม่ได้ติดตั้ง", Snackbar.LENGTH_SHORT).show()
            }
        }

        findViewById<ImageButton>(R.id.share_line).setOnClickListener {
            if (appInstalledOrNot("jp.naver.line.android")) {
                shareImage(Constants.CATALOG + catalogStr + "/" + imageStr, this, "jp.naver.line.android")
            } else {
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "LINE ไม่ได้ติดตั้ง", Snackbar.LENGTH_SHORT).show()
            }
        }

        findViewById<ImageButton>(R.id.share_instagram).setOnClickListener {
            if (appInstalledOrNot("com.instagram.android")) {
                shareImage(Constants.CATALOG + catalogStr + "/" + imageStr, this, "com.instagram.android")
            } else {
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "Instagram ไม่ได้ติดตั้ง", Snackbar.LENGTH_SHORT).show()
            }
        }
        findViewById<ImageButton>(R.id.share_whatapp).setOnClickListener {

            if (appInstalledOrNot("com.whatsapp")) {
                shareImage(Constants.CATALOG + catalogStr + "/" + imageStr, this, "com.whatsapp")
            } else {
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "Whatsapp ไม่ได้ติดตั้ง", Snackbar.LENGTH_SHORT).show()
            }
        }
        findViewById<ImageButton>(R.id.share_twitter).setOnClickListener {
            if (appInstalledOrNot("com.twitter.android")) {
                shareImage(Constants.CATALOG + catalogStr + "/" + imageStr, this, "com.twitter.android")
            } else {
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "twitter ไม่ได้ติดตั้ง", Snackbar.LENGTH_SHORT).show()
            }
        }

        // Unlike the other buttons, this one names no package, so no install check is needed.
        findViewById<ImageButton>(R.id.share_more).setOnClickListener {

            shareImageMore(Constants.CATALOG + catalogStr + "/" + imageStr, this)

        }


    }

    /**
     * getApplicationInfo throws NameNotFoundException for an unknown package, and that exception
     * is mapped to false.
     */
    private fun appInstalledOrNot(packageName: String): Boolean {
        return try {
            packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    /**
     * Glide downloads the URL as a Bitmap asynchronously; only when it arrives is the file written
     * and the chooser started. If the load fails, no callback here runs and nothing is shown.
     */
    private fun shareImage(url: String, context: Context?, packagename: String) {
        Glide.with(this)
                .asBitmap()
                .load(url)
                .into(object : CustomTarget<Bitmap>() {
                    // Left empty because the bitmap is used once in onResourceReady and is not
                    // kept in any view.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                    ) {
                        val share = Intent(Intent.ACTION_SEND)
                        share.type = "image/*"
                        share.putExtra(
                                Intent.EXTRA_STREAM,
                                getLocalBitmapUri(resource, context!!)
                        )
                        share.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.app_name) + getString(R.string.download_free))
                        // Restricting the intent to one package limits the chooser to that app's
                        // matching activities.
                        share.setPackage(packagename)
                        startActivity(Intent.createChooser(share, getString(R.string.share_via)))

                    }
                })
    }


    fun shareImageMore(url: String, context: Context?) {
        Log.d("getimg", "URL :$url")
        Glide.with(this)
                .asBitmap()
                .load(url)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                    ) {
                        val share = Intent(Intent.ACTION_SEND)
                        share.type = "image/*"
                        share.putExtra(
                                Intent.EXTRA_STREAM,
                                getLocalBitmapUri(resource, context!!)
                        )
                        share.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.app_name) + getString(R.string.download_free))

                        startActivity(Intent.createChooser(share, getString(R.string.share_via)))

                    }
                })
    }

    /**
     * Writes the bitmap to a new PNG in the app's external Pictures directory and returns a
     * content URI for it, or null if writing throws IOException. The millisecond timestamp gives
     * each share a distinct file name.
     */
    fun getLocalBitmapUri(bmp: Bitmap, context: Context): Uri? {
        var bmpUri: Uri? = null

        try {
            val file = File(
                    context.getExternalFilesDir(
                            Environment.DIRECTORY_PICTURES
                    ),
                    "share_image_" + System.currentTimeMillis() + ".png"
            )


            val out = FileOutputStream(file)

            // PNG is lossless, so the quality value 90 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()


            // The authority must match a FileProvider declared for this app; getUriForFile fails
            // for an undeclared authority or a path outside its configured roots.
            bmpUri = FileProvider.getUriForFile(this, "com.brinotra.chinesenewyearcard.provider", file)

        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bmpUri
    }

    /**
     * Runs when the menu is first built, so the item shown reflects the favourite state at
     * creation. imageStr.toString() turns a null name into the text "null" before the lookup.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menu = menu
        if (DBHelper(this).Exists(imageStr.toString())) {
            menuInflater.inflate(R.menu.menu_remove, menu)
        } else {
            menuInflater.inflate(R.menu.menu_add, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // After inserting, the menu is rebuilt as the remove item so a second tap deletes
            // rather than adds again.
            R.id.action_add -> {
                val dbModel = DBModel()
                dbModel.image = imageStr
                dbModel.catalog = catalogStr
                if (ID == -1) {
                    DBHelper(this).addFav(dbModel)
                    menu!!.clear()
                    menuInflater.inflate(R.menu.menu_remove, menu)
                    Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), getString(R.string.add_to_fav), Snackbar.LENGTH_SHORT).show()

                } else {
                    dbModel.id = ID
                }
            }
            R.id.action_remove -> {
                // Deletes by image name only, the same key passed to Exists, then swaps the menu
                // back to the add item.
                DBHelper(this).removeFav(imageStr.toString()) // ลบ
                menu!!.clear()
                menuInflater.inflate(R.menu.menu_add, menu)
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), getString(R.string.remove_from_fav), Snackbar.LENGTH_SHORT).show()
            }
        }

        // Add and remove also fall through to here; only home returns early.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Also reached through the home/up item, which calls this method.
        super.onBackPressed()
        finish()
    }


}
