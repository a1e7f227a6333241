/*
 * Queues a download with the system DownloadManager and returns its id. clearCurrentTask takes
 * that id to cancel and remove the download. downloadBySystem is open so that a subclass can
 * choose how the file name is made.
 */
package com.renrorio.esjygz.utils

import android.app.DownloadManager
import android.content.Context
import android.net.Uri

/**
 * 交给系统DownloadManager下载，文件保存在外部存储的GlobalVar.DOWNLOAD_PATH下
 */
open class MyDownloadManager(context: Context) {
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    fun clearCurrentTask(id: Long) {
        downloadManager.remove(id)
    }

    open fun downloadBySystem(url: String, fileName: String, mimeType: String): Long {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimeType)
        request.setTitle(fileName)
        // The notification stays up while the file downloads and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(GlobalVar.DOWNLOAD_PATH, fileName)
        return downloadManager.enqueue(request)
    }
}
