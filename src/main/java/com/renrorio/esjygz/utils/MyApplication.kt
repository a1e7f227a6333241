/*
 * Sets up process-wide logging and a download broadcast receiver when the application process
 * starts. Logger output depends on GlobalVar.DEBUG, and the receiver listens for the action named
 * in R.string.receiver_name and for DownloadManager completion.
 */
package com.renrorio.esjygz.utils

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.support.multidex.MultiDex

import com.renrorio.esjygz.R
import com.renrorio.esjygz.receiver.DownloadReceiver
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class MyApplication : Application() {
    private val receiver: DownloadReceiver = DownloadReceiver()
    override fun onCreate() {
        super.onCreate()

        Logger.addLogAdapter(object : AndroidLogAdapter() {
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return GlobalVar.DEBUG
            }
        })

        val name = applicationContext.resources.getString(R.string.receiver_name)
        val intentFilter: IntentFilter = IntentFilter(name)
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        applicationContext.registerReceiver(receiver,intentFilter)
    }

    override fun onTerminate() {
        // Android calls onTerminate only on emulators, so on devices the receiver stays registered
        // for the whole process.
        applicationContext.unregisterReceiver(receiver)
        super.onTerminate()
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex.install has to run here, before any class from a secondary dex is loaded.
        MultiDex.install(base)
    }

}
