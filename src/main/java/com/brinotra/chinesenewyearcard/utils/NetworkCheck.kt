/*
 * Stateless helper that asks the system connectivity service on every call, so the answer is never
 * cached.
 */
package com.brinotra.chinesenewyearcard.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkCheck {

    /**
     * True when ConnectivityManager reports an active network that is connected.
     */
    fun isConnect(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
