/*
 * True only when a connectivity service is found and its active network reports connected; a null
 * context gives false.
 */
package com.app.pro

import android.content.Context
import android.net.ConnectivityManager

class CheckInternetConnection {
    /**
     * True when the active network is connected.
     */
    fun netCheck(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
