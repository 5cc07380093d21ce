/*
 * Shows a splash screen, checks storage permissions, downloads a card catalogue from the server
 * into the local database, and then starts MainActivity after MyApplication's app-open ad step.
 * Control runs from onCreate to a delayed checkPermission. From there it goes either through the
 * permission dialog and system request, which resumes in onRequestPermissionsResult, or straight
 * to the network check, then GetData, onPostExecute, AdAppOpen and startMainActivity. The handler
 * is shared by onCreate and onDestroy. Each failure path ends in finish(), either directly or from
 * a dialog or snackbar button.
 */
package com.brinotra.chinesenewyearcard

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.brinotra.chinesenewyearcard.model.DBModel
import com.brinotra.chinesenewyearcard.utils.Constants
import com.brinotra.chinesenewyearcard.utils.DBHelper
import com.brinotra.chinesenewyearcard.utils.NetworkCheck

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {
    /**
     * ID stays -1, so doInBackground takes the addMain branch for every parsed entry.
     */
    private val ID = -1
    /**
     * Tag for the network task's debug logs. LOG_TAG is used only for the application cast
     * failure.
     */
    var logName: String = "server_data"

    private val LOG_TAG = "SplashActivity"
    /**
     * Reassigned to a new DBHelper for each parsed catalogue entry.
     */
    var mHelper: DBHelper? = null
    /**
     * onRequestPermissionsResult handles only this request code and passes any other to super.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124
    /**
     * Created while the activity is constructed on the main thread, so the delayed runnable also
     * runs there.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Waits 4000 ms so the splash layout stays visible before any permission or network check
        // runs. Leaving the splash before then cancels the wait in onDestroy.
        handler.postDelayed({ checkPermission() }, 4000)
    }

    override fun onDestroy() {
        // Passing null drops every pending runnable, so checkPermission never runs after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Collects two things: ungranted permissions in permissionsList, and the labels of those whose
     * rationale the system would not show in permissionsNeeded. For example, on a first launch
     * with both permissions missing, both lists get two entries and the explanatory dialog is
     * shown. If permissions are missing but all can show a rationale, the system request goes out
     * without the dialog. Only when nothing is missing does it move on to the network.
     */
    private fun checkPermission() {
        val permissionsNeeded = ArrayList<String>()
        val permissionsList = ArrayList<String>()
        if (!addPermission(permissionsList, WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add(getString(R.string.permission_writeexternal))
        if (!addPermission(permissionsList, READ_EXTERNAL_STORAGE))
            permissionsNeeded.add(getString(R.string.permission_readexternal))
        if (permissionsList.size > 0) {
            if (permissionsNeeded.size > 0) {
                // trimIndent removes the shared indentation, leaving the intro text and the first
                // label on separate lines.
                var message = """
                ${getString(R.string.permission_need)}
                ${permissionsNeeded[0]}
                """.trimIndent()
                // Each further label goes on its own line, so two labels make a three-line
                // message.
                for (i in 1 until permissionsNeeded.size)
                    message = """
     $message
     ${permissionsNeeded[i]}
     """.trimIndent()
                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_permission)
                dialog.setCancelable(true)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val messBox = dialog.findViewById<TextView>(R.id.message)
                messBox.text = message
                val cancel = dialog.findViewById<Button>(R.id.button_left)
                cancel.text = getString(R.string.cancel)
                cancel.setOnClickListener {
                    dialog.dismiss()
                    finish()
                }
                val okay = dialog.findViewById<Button>(R.id.button_right)
                okay.text = getString(R.string.ok)
                okay.setOnClickListener {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The answer arrives in onRequestPermissionsResult, which carries on with
                        // the network step.
                        requestPermissions(permissionsList.toTypedArray(), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS)
                    }
                    dialog.dismiss()
                }
                // These override the earlier setCancelable(true), so only the two buttons can
                // close the dialog.
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                dialog.show()
                return
            }
            // Reached when every missing permission can still show a rationale, so the system
            // prompt is requested directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsList.toTypedArray(), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS)
            }
            return
        } else if (NetworkCheck.isConnect(this))
            GetData().execute(Constants.ROOT + "?all")
        else
            showNetworkDialog()
    }

    /**
     * Adds the permission to the list when it is ungranted on API 23+. It returns false only in
     * that case and only when no rationale would be shown. It returns true otherwise, including
     * below API 23, where nothing is ever added.
     */
    private fun addPermission(permissionsList: MutableList<String>, permission: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            if (!shouldShowRequestPermissionRationale(permission))
                return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            // Both entries start as granted, so a permission missing from the results because it
            // was not requested counts as held. For example, if only READ was requested and
            // granted, both checks pass. Empty result arrays also leave both granted.
            val perms = HashMap<String, Int>()
            perms[WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
            perms[READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
            var k = 0
            for (p in permissions) {
                // grantResults is indexed in step with permissions.
                perms[p] = grantResults[k]
                k++
            }
            if (perms[WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED && perms[READ_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED) {
                if (NetworkCheck.isConnect(this))
                    GetData().execute(Constants.ROOT + "?all")
                else
                    showNetworkDialog()
            } else {
                Toast.makeText(this, getString(R.string.permission_notallowed), Toast.LENGTH_SHORT).show()
                finish()
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The dialog cannot be dismissed without a button. Both buttons finish the splash, and the
     * settings button then opens the wireless settings screen.
     */
    private fun showNetworkDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_alert)
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val title = dialog.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.no_net_title)
        val messBox = dialog.findViewById<TextView>(R.id.message)
        messBox.text = getString(R.string.no_net_mess)
        val left = dialog.findViewById<Button>(R.id.button_left)
        left.text = getString(R.string.ok)
        left.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        val right = dialog.findViewById<Button>(R.id.button_right)
        right.text = getString(R.string.setting)
        right.setOnClickListener {
            dialog.dismiss()
            finish()
            startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
        dialog.show()
    }

    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Builds a package-scheme URI with this app's package name, so the details page opens for
        // this app.
        intent.data = Uri.fromParts("package", this.packageName, null)
        startActivityForResult(intent, 101)
    }

    /**
     * Inner class holding the activity. onPreExecute and onPostExecute run on the UI thread and
     * doInBackground on a worker. The result is 1 when the catalogue was stored and 0 otherwise.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class GetData : AsyncTask<String, Void, Int>() {
        override fun onPreExecute() {
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        }

        /**
         * Joins the body lines into one string without separators. A non-200 response skips
         * parsing and returns 0.
         */
        override fun doInBackground(vararg params: String): Int {
            try {
                val url = URL(params[0])
                val urlConnection = url.openConnection() as HttpURLConnection
                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                    val sb = StringBuilder()
                    var line: String? = bufferedReader.readLine()
                    while (line != null) {
                        sb.append(line)
                        line = bufferedReader.readLine()
                    }
                    bufferedReader.close()
                    urlConnection.disconnect()
                    try {
                        // If "response" is missing, or an entry is not an object, the loop throws
                        // a non-JSON exception. The outer catch handles it and the task returns 0,
                        // as it does for a body that is not JSON.
                        val response = JSONObject(sb.toString()).optJSONArray("response")
                        // A fresh catalogue replaces the stored one, so no card is listed twice.
                        DBHelper(this@SplashActivity).ClearDataMain()
                        // Each array element becomes a DBModel carrying its image and cid strings
                        // before it is stored.
                        for (i in 0 until response.length()) {
                            val item = response.optJSONObject(i)
                            val model = DBModel()
                            model.image = item.optString("image")
                            model.catalog = item.optString("cid")
                            if (ID == -1) {
                                mHelper = DBHelper(this@SplashActivity)
                                mHelper?.addMain(model)
                            } else
                                model.id = ID

                            Log.d(logName, "response : " + item.optString("image"))
                        }
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                        return 0
                    }

                    return 1
                }
            } catch (e: Exception) {
                Log.d(logName, e.localizedMessage)
            }

            return 0
        }

        override fun onPostExecute(result: Int) {
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            // On success the ad step follows. Otherwise an indefinite snackbar stays until its OK
            // action finishes the activity.
            if (result == 1) {
                AdAppOpen()
            } else {
                Snackbar.make(findViewById<View>(R.id.rootView), getString(R.string.can_not_connect_server), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.ok)) { finish() }.setActionTextColor(resources.getColor(R.color.colorPrimary)).show()
            }
        }

    }

    /**
     * If the application object is not MyApplication, the ad is skipped and MainActivity starts at
     * once. Otherwise MainActivity starts from the listener's onShowAdComplete callback.
     */
    private fun AdAppOpen() {
        val application = application as? MyApplication

        if (application == null) {
            Log.e(LOG_TAG, "Failed to cast application to MyApplication.")
            startMainActivity()
            return
        }

        application.showAdIfAvailable(this@SplashActivity, object : MyApplication.OnShowAdCompleteListener {
            override fun onShowAdComplete() {
                startMainActivity()
            }
        })

    }

    private fun startMainActivity() {
        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return to it.
        finish()
    }
}
