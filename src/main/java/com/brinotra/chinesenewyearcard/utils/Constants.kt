/*
 * Process-wide settings: server URLs built from a Base64 string returned by the native keys
 * library, plus the ad tap counters.
 */
package com.brinotra.chinesenewyearcard.utils

import android.util.Base64

object Constants {

    /**
     * Declared above the properties, so the library is loaded before MAINCONFIG calls mainconfig.
     */
    init {
        System.loadLibrary("keys")
    }

    // DOMAIN CONNECT //
    private external fun mainconfig(): String
    var MAINCONFIG = String(Base64.decode(mainconfig(), Base64.DEFAULT))
    var CATALOG = "$MAINCONFIG/categories/"
    var ROOT = "$MAINCONFIG/api.php"

    // ADS COUNTER //
    var adsCount = 3
    var adsShow = 4

}
