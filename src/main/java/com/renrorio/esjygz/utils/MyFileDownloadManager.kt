/*
 * Gives a page's download a name with URLUtil.guessFileName, from the url, the Content-Disposition
 * and the mime type, then queues it as the parent does.
 */
package com.renrorio.esjygz.utils

import android.content.Context
import android.webkit.URLUtil

/**
 * 网页发起的下载：文件名由url、Content-Disposition及mimeType得出
 */
class MyFileDownloadManager(context: Context) : MyDownloadManager(context) {
    override fun downloadBySystem(url: String, contentDisposition: String, mimeType: String): Long {
        return super.downloadBySystem(url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType)
    }
}
