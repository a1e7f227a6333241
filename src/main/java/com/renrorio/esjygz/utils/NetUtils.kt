/*
 * Tells callers whether the active network is connected; when there is no active network info,
 * that counts as not connected.
 */
package com.renrorio.esjygz.utils

import android.content.Context
import android.net.ConnectivityManager

object NetUtils {
    /**
     * True when the system's active network is connected.
     */
    fun isConnect(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected
    }
}
